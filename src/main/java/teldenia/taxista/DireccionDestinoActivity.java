package teldenia.taxista;

import android.support.v7.app.ActionBarActivity;

public class DireccionDestinoActivity extends ActionBarActivity {
}

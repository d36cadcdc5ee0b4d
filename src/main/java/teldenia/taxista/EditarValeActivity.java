package teldenia.taxista;

import android.support.v7.app.ActionBarActivity;

public class EditarValeActivity extends ActionBarActivity {
}

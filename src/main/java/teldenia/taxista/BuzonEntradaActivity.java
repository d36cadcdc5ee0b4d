package teldenia.taxista;

import android.support.v7.app.ActionBarActivity;

public class BuzonEntradaActivity extends ActionBarActivity {
}

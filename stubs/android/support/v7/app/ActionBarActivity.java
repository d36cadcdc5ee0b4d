// Stand-in for android.support.v7.app.ActionBarActivity (Android support library appcompat-v7,
// served by no registry): a support-v4 FragmentActivity whose action bar is the framework's.
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

public class ActionBarActivity extends FragmentActivity {

    private ActionBar actionBar;

    /**
     * The framework action bar of this activity, wrapped; null when the theme has none.
     */
    public ActionBar getSupportActionBar() {
        if (actionBar == null) {
            android.app.ActionBar barra = getActionBar();
            if (barra != null) {
                actionBar = new ActionBar(this, barra);
            }
        }
        return actionBar;
    }
}

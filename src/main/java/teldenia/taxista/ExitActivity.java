/*
 * Finishes itself as soon as it is created, so launching it shows no screen of its own and only
 * closes this activity.
 */
package teldenia.taxista;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;

public class ExitActivity extends ActionBarActivity {

	private static final String TAG = "ExitActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		
		finish();
		
	}

	@Override
	public void onStart() {
		super.onStart();

		((ApplicationPT) getApplicationContext()).setCurrent_activity(this);
		Log.i(TAG, "OnStar()");

	}

}

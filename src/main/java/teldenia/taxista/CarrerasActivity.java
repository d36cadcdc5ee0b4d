/*
 * Hosts two swipeable pages of rides, reservations and history, under matching action bar tabs. A
 * CustomPagerAdapter holds ReservaCarreraFragment at position 0 and HistorialCarreraFragment at
 * position 1, in the same order as the Reservas and Historial tabs, so a tab position and a page
 * position name the same fragment. Swiping selects the tab and calls that page's onShow, while
 * tapping a tab moves the pager, which fires the same page listener. Without a session the screen
 * redirects to LauncherActivity instead.
 */
package teldenia.taxista;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import teldenia.taxista.adapter.CustomPagerAdapter;
import teldenia.taxista.interfaces.IOnFragmentShow;
import teldenia.taxista.manager.SesionManager;

public class CarrerasActivity extends ActionBarActivity {

	private static final String TAG = "CarrerasActivity";
	private CustomPagerAdapter fragmentadapter;
	private ViewPager mViewPager;
	private TextView mensaje_lbl;
	private ProgressDialog procesDialog;

	private ListView carreras_lv;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		Log.i(TAG, "oncreate()");

		// The layout is set before the session check, so it is inflated even when the activity
		// then redirects at once.
		setContentView(R.layout.carreras);

		ApplicationPT applicationPT = (ApplicationPT) getApplicationContext();

		if (applicationPT.getSesion_manager().getEstado() != SesionManager.ESTADO_NUEVA) {
			fragmentadapter = new CustomPagerAdapter(getSupportFragmentManager());
			// The order of the addFragment calls must match the order of the addTab calls below,
			// because the pager and the tabs share positions.
			fragmentadapter.addFragment(new ReservaCarreraFragment());
			fragmentadapter.addFragment(new HistorialCarreraFragment());

			mViewPager = (ViewPager) findViewById(R.id.pager_carreras);
			mViewPager.setAdapter(fragmentadapter);
			mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
				@Override
				public void onPageSelected(int position) {
					// Keeps the tab strip in step with swipes; selecting a tab that is already
					// selected only reaches onTabReselected, which does nothing, so the two
					// listeners do not loop. Every page fragment must implement IOnFragmentShow,
					// or the cast below fails.
					getSupportActionBar().setSelectedNavigationItem(position);
					Log.i(TAG, "PageSelected: " + position);
					((IOnFragmentShow) fragmentadapter.getItem(position)).onShow();
				}
			});
			getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
			ActionBar.TabListener tabListener = new ActionBar.TabListener() {

				@Override
				public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
				}

				@Override
				public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
					// Moving the pager fires onPageSelected above, so a tapped tab also calls
					// onShow on its page.
					mViewPager.setCurrentItem(tab.getPosition());
				}

				@Override
				public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
				}

			};
			getSupportActionBar().addTab(getSupportActionBar().newTab().setText("Reservas").setTabListener(tabListener));
			getSupportActionBar().addTab(getSupportActionBar().newTab().setText("Historial").setTabListener(tabListener));

			// Show the Up button in the action bar.
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setHomeButtonEnabled(true);

		} else {
			Log.i(TAG, "No hay datos en sesion.");
			Log.i(TAG, "Se volera al launcher");
			Intent intent = new Intent(this, LauncherActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				// Older devices lack CLEAR_TASK and fall back on CLEAR_TOP with NEW_TASK.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			}
			startActivity(intent);
			finish();
		}
	}

	public void onStart() {
		super.onStart();
		ApplicationPT applicationPT = (ApplicationPT) getApplicationContext();
		// The application's current activity is updated on each start of this screen.
		applicationPT.setCurrent_activity(this);
		Log.i(TAG, "OnStar()");
	}

	public void onPause() {
		super.onPause();
		Log.i(TAG, "OnPause()");
	}

	public void onResume() {
		super.onResume();
		Log.i(TAG, "OnResume()");
	}

	protected void onStop() {
		super.onStop();
		Log.i(TAG, "onstop: ");
	}

	protected void onRestart() {
		super.onRestart();
		Log.i(TAG, "OnRestart()");
	}

	protected void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "OnDestroy()");

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Log.i(TAG, "onCreateOptionsMenu");
		return super.onCreateOptionsMenu(menu);
	}

	public void onBackPressed() {
		super.onBackPressed();
		// The slide animation applies to every back exit, including the Up button, which is routed
		// here from onOptionsItemSelected.
		overridePendingTransition(R.anim.left_to_right_in, R.anim.left_to_right_out);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Respond to the action bar's Up/Home button
		case android.R.id.home:
			Log.i(TAG, "onOptionsItemSelected - home");
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

}

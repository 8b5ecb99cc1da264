package com.calravo.mazelmatch;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;

import org.json.JSONObject;

import java.util.UUID;

/**
 * Base of the app's screens: the signed-in user, the navigation drawer, the home stats and the device's location.
 */
public class MazelMatchNavigator extends AppCompatActivity implements LocationListener {

	protected String currentUserId;
	protected String viewedUserId;
	protected String formMode;
	protected String userMainImage;
	protected boolean bUserProfileIncomplete;
	protected double latitude = 0.0D;
	protected double longitude = 0.0D;
	protected ProgressDialog pDialog;
	protected ActionBarDrawerToggle mToggle;
	protected DrawerLayout mDrawerLayout;

	private static final int LOCATION_PERMISSION_REQUEST_CODE = 500;
	private static final String PRT_KEY = "prt";
	private static final String PRT_SENT_KEY = "prt_sent";

	/**
	 * Reads the extras every screen shares.
	 */
	protected void setDetailItem() {
		Bundle extras = getIntent().getExtras();
		if (extras == null) {
			return;
		}
		if (extras.getString("currentUserId") != null) {
			currentUserId = extras.getString("currentUserId");
		}
		if (formMode == null) {
			formMode = extras.getString("formMode", SchmoozerController.ULTV_CALL_SEARCH);
		}
		if (userMainImage == null) {
			userMainImage = extras.getString("currentUserImage");
		}
		bUserProfileIncomplete = bUserProfileIncomplete || "1".equals(extras.getString("profileIncomplete"));
	}

	protected void viewDidLoad() {
		//override me
	}

	/**
	 * Gives the screen the navigation drawer, opened from its toolbar.
	 */
	protected void setupNaviationButtons() {
		if (mToggle != null) {
			return;
		}
		mDrawerLayout = findViewById(R.id.drawer_layout);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		mToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar, R.string.nav_open, R.string.nav_close);
		mDrawerLayout.addDrawerListener(mToggle);
		mToggle.syncState();

		NavigationView navigationView = findViewById(R.id.nav_view);
		navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
			@Override
			public boolean onNavigationItemSelected(@NonNull MenuItem item) {
				mDrawerLayout.closeDrawers();
				openNavigationEntry(item.getItemId());
				return true;
			}
		});

		BottomNavigationView bottomBar = findViewById(R.id.botttomnav);
		if (bottomBar != null) {
			bottomBar.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
				@Override
				public boolean onNavigationItemSelected(@NonNull MenuItem item) {
					String newMode = item.getItemId() == R.id.nav_do_views ? SchmoozerController.ULTV_CALL_GLANCES
							: item.getItemId() == R.id.nav_do_matches ? SchmoozerController.ULTV_CALL_LIKES : SchmoozerController.ULTV_CALL_SEARCH;
					if (!newMode.equals(formMode)) {
						formMode = newMode;
						viewDidLoad();
					}
					return true;
				}
			});
		}
	}

	private void openNavigationEntry(int itemId) {
		Intent intent;
		if (itemId == R.id.nav_home) {
			intent = new Intent(this, SchmoozerController.class);
			intent.putExtra("formMode", SchmoozerController.ULTV_CALL_SEARCH);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		} else if (itemId == R.id.nav_messages) {
			intent = new Intent(this, InboxViewController.class);
		} else if (itemId == R.id.nav_profile) {
			intent = new Intent(this, DetailViewController.class);
			intent.putExtra("viewedUserId", currentUserId);
		} else {
			intent = new Intent(this, SupportSettingsTableViewController.class);
		}
		intent.putExtra("currentUserId", currentUserId);
		intent.putExtra("currentUserImage", userMainImage);
		startActivity(intent);
	}

	/**
	 * Locks the drawer closed.
	 */
	protected void disableDrawer() {
		if (mDrawerLayout != null) {
			mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		}
	}

	/**
	 * true: a back arrow instead of the drawer's button.
	 */
	protected void enableViews(boolean enable) {
		if (mToggle == null) {
			return;
		}
		mDrawerLayout.setDrawerLockMode(enable ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED);
		mToggle.setDrawerIndicatorEnabled(!enable);
		getSupportActionBar().setDisplayHomeAsUpEnabled(enable);
		mToggle.syncState();
	}

	/**
	 * Fetches the user's figures and shows them on the drawer's entries.
	 */
	protected void updateHomePageStats() {
		if (currentUserId == null) {
			return;
		}
		new HomeStatsDispatcher(this).execute();
	}

	/**
	 * Registers the device for push notifications (incoming calls): sends the installation's push token
	 * when the user/token pair differs from the one sent last.
	 */
	protected void checkUserPRT() {
		if (currentUserId == null) {
			return;
		}
		String prt = WebUtils.loadKeyValue(PRT_KEY, this);
		if (prt == null) {
			prt = UUID.randomUUID().toString();
			WebUtils.storeKeyValue(PRT_KEY, prt, this, null);
		}
		if (!(currentUserId + ":" + prt).equals(WebUtils.loadKeyValue(PRT_SENT_KEY, this))) {
			new UpdateUserPRTDispatcher(this, prt).execute();
		}
	}

	/**
	 * Asks the device for its location once; onLocationChanged receives it.
	 */
	protected void getLocation(LocationListener listener) {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION_REQUEST_CODE);
			return;
		}
		try {
			LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, listener, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onLocationChanged(@NonNull Location location) {
		latitude = location.getLatitude();
		longitude = location.getLongitude();
	}

	private class HomeStatsDispatcher extends ListDispatcher {

		HomeStatsDispatcher(Context context) {
			super(context);
			mSupressMessages = true;
		}

		@Override
		protected String getURL() {
			return "https://app-server.example/wscalls.php?call=GetHomeStats&user_id=" + currentUserId;
		}

		@Override
		protected void onPostExecute(JSONObject json) {
			try {
				userMainImage = json.getString(DB.DB_TBL_USER_IMAGES_FLD_URL);
				NavigationView navigationView = findViewById(R.id.nav_view);
				if (navigationView == null) {
					return;
				}
				MenuItem home = navigationView.getMenu().findItem(R.id.nav_home);
				home.setTitle(getString(R.string.nav_home) + " (" + json.getString("likes_received") + " "
						+ getString(R.string.LIKES_LABEL_2) + ", " + json.getString("views_received") + " "
						+ getString(R.string.GLANCES_LABEL_2) + ")");
				navigationView.getMenu().findItem(R.id.nav_messages).setTitle(getString(R.string.nav_messages) + " ("
						+ json.getString("unread_messages") + " " + getString(R.string.MSG_UNREAD) + ")");
				new IconDownloaderTask(navigationView.getMenu().findItem(R.id.nav_profile))
						.execute("http://app-server.example/images/" + userMainImage);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private class UpdateUserPRTDispatcher extends JSONDispatcher {

		private final String userId, prt;

		UpdateUserPRTDispatcher(Context context, String prt) {
			super(context, null, true);
			userId = currentUserId;
			this.prt = prt;
		}

		@Override
		protected String getURL() {
			return "https://app-server.example/wscalls.php?call=UpdateUserPRT&user_id=" + userId + "&prt=" + prt;
		}

		@Override
		protected void onPostExecute(String result) {
			if ("0".equals(result)) {
				WebUtils.storeKeyValue(PRT_SENT_KEY, userId + ":" + prt, theContext, null);
			}
		}
	}
}

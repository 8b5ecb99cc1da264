/*
 * Lets the user view their home location and choose a custom search location on a map, then saves
 * that choice to a web service and returns a text summary to the calling screen. On creation,
 * viewDidLoad reads the intent extras, builds the views, and loads a persisted API-use counter.
 * checkAPIAndExit then decides whether to start the map and fetch the user's current settings
 * through InitDispatcher. Typing five characters fetches place suggestions with
 * GetACListDispatcher, and picking one moves the map to that place. Every map move, suggestion
 * fetch and initial load counts toward a daily cap of 150, and the counter is stored whenever the
 * screen is left.
 */
package com.calravo.mazelmatch;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatAutoCompleteTextView;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocationPickerViewController extends MazelMatchNavigator implements OnMapReadyCallback, LocationListener {

	/**
	 * Storage keys used with WebUtils.storeKeyValue and loadKeyValue to persist the counter and
	 * the start time of its current window across visits.
	 */
	private static final String kSecAPICOUNT_START_DATE = "17e40531-4c0a-42b1-947a-2721bc8a12e4";
	private static final String kSecAPICOUNT_VAL = "531c94c8-57c1-4e36-aa14-eb90aa2291a6";

	/**
	 * Used both as the dropdown threshold and as the exact text length at which onTextChanged
	 * requests suggestions.
	 */
	private final int MIN_LENGTH_UPDATE_AC = 5;
	/**
	 * The counter may reach this value; only a count above it triggers the window check in
	 * checkAPIAndExit.
	 */
	private final int MAX_LOC_API_CALLS_PER_DAY = 150;
	/**
	 * 1000 × 60 × 60 × 24 = 86,400,000 ms; this fits in int arithmetic before it is widened to
	 * long.
	 */
	private final long MS_PER_DAY = 1000 * 60 * 60 * 24;

	private int nCurrAPICount_VAL = 0;
	private long dCurrAPICount_START_DATE = 0;
	/**
	 * Set the first time the counter goes over the cap, so later calls on this screen go straight
	 * to the exceeded dialog without checking the date again.
	 */
	private boolean bAlreadyCheckedDate = false;

	private AppCompatAutoCompleteTextView autoTextView;

	private String state;
	private String country;
	private String city;
	private String other_state;
	private String other_country;
	private String other_city;
	private ImageButton btnCurrentGPS;
	private GoogleMap theMap;

	private SupportMapFragment mapFragment = null;

	private double other_latitude = 0.0D;
	private double other_longitude = 0.0D;
	private String returnPropertyName;
	private boolean returnBothLocations;
	private String returnValue = "";
	private String formTitle = null;
	private Switch gpsTypeSwitch = null;
	/**
	 * Snapshot of the server state taken in InitDispatcher.onPostExecute; doClickedSave compares
	 * against it to skip saves that change nothing.
	 */
	private boolean bOriginalCustLocON = false;
	private double original_other_latitude = 0.0D;
	private double original_other_longitude = 0.0D;
	/**
	 * Raw suggestion objects, kept in the same order as listOtherCities so that a display string's
	 * index also selects its coordinates.
	 */
	private JSONArray jsonlistOtherLocations = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		viewDidLoad();
	}

	/**
	 * Each extra is read in its own try, so a missing key leaves only that field at its default
	 * (null, false, or null title) and does not stop the other reads.
	 */
	protected void setDetailItem() {
		super.setDetailItem();

		Bundle b = getIntent().getExtras();

		try {
			this.returnPropertyName = b.get("targetProperty").toString();
		} catch (Exception e) {
		}

		try {
			this.returnBothLocations = b.get("returnBothLocations").toString().equals("1");
		} catch (Exception e) {
		}

		try {
			this.formTitle = b.get("formTitle").toString();
		} catch (Exception e) {
		}
	}

	/**
	 * The state flag is the switch: off shows the home location and locks the text box, on unlocks
	 * it for a custom place. For home, a zero latitude or longitude counts as unknown and triggers
	 * getLocation instead of a map move. For custom, the text is kept as the user typed it when no
	 * custom city is stored.
	 */
	private void updateLabelsAfterSwitch(boolean state) {
		try {
			autoTextView.setEnabled(state);

			if (!state) {
				autoTextView.setText(this.city + ", " + this.state + ", " + this.country);

				if ((this.latitude != 0.0D) && (this.longitude != 0.0D)) {
					setMapToLocation(this.latitude, this.longitude);
				} else {
					getLocation(this);
				}
			} else {
				if (!this.other_city.equals(""))
					autoTextView.setText(this.other_city + ", " + this.other_state + ", " + this.other_country);

				if ((this.other_latitude != 0.0D) && (this.other_longitude != 0.0D)) {
					setMapToLocation(this.other_latitude, this.other_longitude);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void viewDidLoad() {

		try {
			setDetailItem();

			try {
				setContentView(R.layout.location_changer);
				disableDrawer();

				Toolbar toolbar = findViewById(R.id.toolbar);
				setSupportActionBar(toolbar);
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);

				if (this.formTitle != null)
					setTitle(this.formTitle);

				this.autoTextView = findViewById(R.id.autoTextView);
				this.autoTextView.setThreshold(MIN_LENGTH_UPDATE_AC);

				this.autoTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> a, View v, int position, long id) {
						try {

							// The clicked display string is looked up in listOtherCities; with
							// duplicate strings, indexOf returns the first one, so the first
							// matching location's coordinates are used.
							int i = 0;
							if (listOtherCities != null) {
								String selected = (String) a.getItemAtPosition(position);
								List<String> list = Arrays.asList(listOtherCities);
								i = list.indexOf(selected);

								if (i >= 0 && i < listOtherCities.length) {
									postAC_click(i);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

					}

				});

				this.autoTextView.addTextChangedListener(new TextWatcher() {
					@Override
					public void afterTextChanged(Editable s) {
						boolean bReplace = false;

						// only letters, commas and spaces are allowed
						if (s.length() > 0 && !s.toString().matches("[a-zA-Z, ]*")) {
							bReplace = true;
						}

						if (bReplace) {
							autoTextView.setText(s.toString().replaceAll("[^a-zA-Z, ]", ""));
						}

						// The return value is discarded, so this line has no effect on the popup.
						autoTextView.isPopupShowing();
					}

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {

						// fetch suggestions once typing reaches the minimum length
						if (count > before) {
							if (((count - before) == 1) || ((count - before) == 2)) {
								if (s.length() == MIN_LENGTH_UPDATE_AC) {
									updateACList();
								}
							}
						}
					}
				});

				this.gpsTypeSwitch = findViewById(R.id.on_off_switch);
				this.gpsTypeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						updateLabelsAfterSwitch(isChecked);
					}
				});

				this.btnCurrentGPS = findViewById(R.id.actualGPS);
				this.btnCurrentGPS.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						setMapToLocation(latitude, longitude);
					}
				});

			} catch (Exception e) {
				e.printStackTrace();
			}
			loadAPICount();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Must run at most once per load. Its own updateAPICount calls checkAPIAndExit(false), which
	 * never calls back here, so there is no recursion.
	 */
	private void doInitPreLoadCallback() {
		try {

			((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);

			updateAPICount();

			new LocationPickerViewController.InitDispatcher(this).execute(new String[] {});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The map is cleared only when a fragment was stored in mapFragment.
	 */
	public void onDestroy() {
		if (this.mapFragment != null) {
			try {
				this.mapFragment.onDestroy();
				if (this.theMap != null)
					this.theMap.clear();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		super.onDestroy();
	}

	// Posting Auto comp text box click
	private void postAC_click(int position) {
		try {
			WebUtils.hidekeyboard(this);
			if ((this.jsonlistOtherLocations != null) && (this.jsonlistOtherLocations.length() > position)) {
				JSONObject json = this.jsonlistOtherLocations.getJSONObject(position);

				this.other_latitude = Double.parseDouble(json.getString("other_lat"));
				this.other_longitude = Double.parseDouble(json.getString("other_long"));

				this.other_city = json.getString("other_city");
				this.other_state = json.getString("other_state");
				this.other_country = json.getString("other_country");

				setMapToLocation(this.other_latitude, this.other_longitude);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Requests a fix only when both coordinates are still zero.
	 */
	private void clickUpdateLocButton() {
		if ((this.latitude == 0.0D) && (this.longitude == 0.0D)) {
			getLocation(this);
		}
	}

	/**
	 * Does nothing until onMapReady has set theMap, so calls made earlier, such as from
	 * InitDispatcher if it finishes first, are dropped without counting. Otherwise it replaces all
	 * markers with one marker, limits zoom to the range 3 to 10, centres the camera, and animates
	 * to zoom 10 over 1000 ms. Each successful move counts as one API use.
	 */
	private void setMapToLocation(double lati, double longi) {
		if (this.theMap != null) {

			LatLng latLng = new LatLng(lati, longi);
			this.theMap.clear();
			this.theMap.addMarker(new MarkerOptions().position(latLng));

			this.theMap.setMaxZoomPreference(10);
			this.theMap.setMinZoomPreference(3);
			this.theMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
			this.theMap.animateCamera(CameraUpdateFactory.zoomTo(10), 1000, null);

			updateAPICount();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.editsliderview_menu, menu);
		return true;
	}

	/**
	 * Saves only when the switch differs from the loaded mode, or when custom mode is on and
	 * either custom coordinate has changed. Example: loaded ON at (40.0, -3.0), still ON, then a
	 * suggestion at (41.0, 2.0) is picked, so the save runs. If the switch was OFF and is still
	 * OFF, the screen simply closes.
	 */
	private void doClickedSave() {
		if ((this.bOriginalCustLocON != this.gpsTypeSwitch.isChecked())
				|| ((this.gpsTypeSwitch.isChecked())
						&& ((this.original_other_latitude != this.other_latitude)
								|| (this.original_other_longitude != this.other_longitude))))
			new LocationPickerViewController.SaveDispatcher(this).execute(new String[] {});
		else
			onBackPressed();
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.btnSave) {
			doClickedSave();
		} else if (id == android.R.id.home) {
			onBackPressed();
		}

		// The super result is returned even for the two items handled above.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		storeAPICount();
		super.onBackPressed();
	}

	/**
	 * Both values are written as decimal strings, matching the Integer.parseInt and Long.parseLong
	 * calls in loadAPICount.
	 */
	private void storeAPICount() {
		String sCount = "";
		String sTime = "";

		try {
			try {
				sCount = Integer.toString(this.nCurrAPICount_VAL);
				WebUtils.storeKeyValue(kSecAPICOUNT_VAL, sCount, this, null);

				sTime = Long.toString(this.dCurrAPICount_START_DATE);
				WebUtils.storeKeyValue(kSecAPICOUNT_START_DATE, sTime, this, null);

				@SuppressWarnings("unused")
				final long tsTodaySec = new java.util.Date(System.currentTimeMillis()).getTime();

			} catch (Exception e) {
				e.printStackTrace();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A missing or empty stored count means 0, and a missing start time begins a new window now.
	 * Any parse error is caught before checkAPIAndExit runs, so the initial map and settings load
	 * is skipped in that case.
	 */
	private void loadAPICount() {
		String sKeyVal = "";
		String sSecondsFrom1970 = "";

		try {
			try {
				sKeyVal = WebUtils.loadKeyValue(kSecAPICOUNT_VAL, this);

				if ((sKeyVal != null) && (!sKeyVal.isEmpty()))
					this.nCurrAPICount_VAL = Integer.parseInt(sKeyVal);
				else
					this.nCurrAPICount_VAL = 0;

				sSecondsFrom1970 = WebUtils.loadKeyValue(kSecAPICOUNT_START_DATE, this);
				if ((sSecondsFrom1970 != null) && (!sSecondsFrom1970.isEmpty()))
					this.dCurrAPICount_START_DATE = Long.parseLong(sSecondsFrom1970);
				else
					this.dCurrAPICount_START_DATE = System.currentTimeMillis();

				checkAPIAndExit(true);
			} catch (Exception e) {
				e.printStackTrace();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void updateAPICount() {
		this.nCurrAPICount_VAL += 1;
		checkAPIAndExit(false);
	}

	/**
	 * Example: count 151 with a start time 25 hours ago gives 90,000,000 ms, which exceeds
	 * 86,400,000. The count resets to 1, a new window starts and is stored, and the load continues
	 * when isBefore is true. If only 10 hours have passed, the exceeded dialog is shown. With
	 * isBefore false and the count within the cap, nothing happens. This path is taken after every
	 * map move or suggestion fetch.
	 */
	private void checkAPIAndExit(boolean isBefore) {
		java.util.Date thisDate;

		if (this.nCurrAPICount_VAL > MAX_LOC_API_CALLS_PER_DAY) {
			if (!this.bAlreadyCheckedDate) {
				this.bAlreadyCheckedDate = true;
				thisDate = new java.util.Date(System.currentTimeMillis());

				if ((thisDate.getTime() - this.dCurrAPICount_START_DATE) > MS_PER_DAY) {
					this.nCurrAPICount_VAL = 1;
					this.dCurrAPICount_START_DATE = thisDate.getTime();
					storeAPICount();

					if (isBefore)
						doInitPreLoadCallback();
				} else {
					informAPIExceeded();
				}
			} else {
				informAPIExceeded();
			}
		} else if (isBefore) {
			doInitPreLoadCallback();
		}

	}

	/**
	 * The dialog's OK button leaves the screen through onBackPressed, which also stores the
	 * counter.
	 */
	private void informAPIExceeded() {

		WebUtils.showMessage("", "", this);

		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(getString(R.string.MSG_BOX_INFO));

		alert.setMessage(getString(R.string.LOC_HOP_MSG1));

		alert.setPositiveButton(getString(R.string.BTN_OK), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				LocationPickerViewController.this.onBackPressed();

			}
		});

		alert.show();
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		this.theMap = googleMap;

		this.theMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		this.theMap.setMyLocationEnabled(false);

		this.theMap.setTrafficEnabled(false);
		this.theMap.setIndoorEnabled(false);
		this.theMap.setBuildingsEnabled(false);
		this.theMap.getUiSettings().setZoomControlsEnabled(true);

		this.theMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				// consume marker clicks
				return true;
			}
		});

	}

	/**
	 * Loads the user's current home and custom location settings and mode, then sets the switch
	 * and the map to match.
	 */
	private class InitDispatcher extends ListDispatcher {

		InitDispatcher(Context context) {
			super(context);
		}

		@Override
		protected String getURL() {
			return "https://api.example/wscalls.php?call=GetUserLocSettings&user_id=" + currentUserId;
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			JSONObject jsonObj = null;
			HttpURLConnection urlConnection = null;

			try {
				URL url = new URL(getURL());
				urlConnection = (HttpURLConnection) url.openConnection();

				int responseCode = urlConnection.getResponseCode();

				if (responseCode == HttpURLConnection.HTTP_OK) {

					InputStream response = urlConnection.getInputStream();

					if (response != null)
						try {
							BufferedReader reader = new BufferedReader(new InputStreamReader(response, "UTF-8"),
									8);
							StringBuilder sb = new StringBuilder();

							String line = null;
							while ((line = reader.readLine()) != null) {
								sb.append(line);
							}
							response.close();

							String ans = sb.toString();
							// Every square bracket is removed from the body, so a one-element
							// array such as [{"city":"X"}] parses as its single object. This also
							// removes brackets inside string values.
							ans = ans.replace("[", "").replace("]", "");
							jsonObj = new JSONObject(ans);
						} catch (Exception e) {
							Log.e("Buffer Error", "Error converting result " + e.toString());
						}
					return jsonObj;
				} else if (urlConnection == null)
					return null;

			} catch (Exception e) {
				Log.w("doInBackground", "Error code RVC001");
				return null;

			} finally {
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
			}
			// Reached only for a non-200 response, and it returns null because jsonObj was never
			// assigned.
			return jsonObj;
		}

		protected void onPostExecute(JSONObject json) {

			String search_mode;
			double dDataVal;

			safeCloseDialog();

			if (json != null) {

				try {
					search_mode = json.getString("search_mode").toString().trim();

					LocationPickerViewController.this.country = json.getString("country_name").toString().trim();
					LocationPickerViewController.this.state = json.getString("state").toString().trim();
					LocationPickerViewController.this.city = json.getString("city").toString().trim();

					LocationPickerViewController.this.latitude = Double
							.parseDouble(json.getString("latitude").toString().trim());
					LocationPickerViewController.this.longitude = Double
							.parseDouble(json.getString("longitude").toString().trim());

					LocationPickerViewController.this.other_country = json.getString("other_country").toString()
							.trim();
					LocationPickerViewController.this.other_state = json.getString("other_state").toString().trim();
					LocationPickerViewController.this.other_city = json.getString("other_city").toString().trim();

					// A JSON null read with getString comes back as the text "null", so it is
					// mapped here to an empty string, or to 0.0 for the coordinates below.
					if (LocationPickerViewController.this.other_country.equals("null"))
						LocationPickerViewController.this.other_country = "";

					if (LocationPickerViewController.this.other_state.equals("null"))
						LocationPickerViewController.this.other_state = "";

					if (LocationPickerViewController.this.other_city.equals("null"))
						LocationPickerViewController.this.other_city = "";

					String stringForceNull = "";
					stringForceNull = json.getString("other_lat").toString().trim();
					if (stringForceNull.equals("null"))
						LocationPickerViewController.this.other_latitude = 0.0d;
					else {
						dDataVal = Double.parseDouble(stringForceNull);
						LocationPickerViewController.this.other_latitude = dDataVal;
					}

					stringForceNull = json.getString("other_long").toString().trim();
					if (stringForceNull.equals("null"))
						LocationPickerViewController.this.other_longitude = 0.0d;
					else {
						dDataVal = Double.parseDouble(stringForceNull);
						LocationPickerViewController.this.other_longitude = dDataVal;
					}

					LocationPickerViewController.this.original_other_latitude = LocationPickerViewController.this.other_latitude;
					LocationPickerViewController.this.original_other_longitude = LocationPickerViewController.this.other_longitude;

					LocationPickerViewController.this.bOriginalCustLocON = search_mode.equals("1");
					LocationPickerViewController.this.gpsTypeSwitch
							.setChecked(LocationPickerViewController.this.bOriginalCustLocON);

					// setChecked fires the switch listener only when the state changes, so this
					// explicit call refreshes the label and map even when the loaded mode equals
					// the default switch state.
					updateLabelsAfterSwitch(LocationPickerViewController.this.bOriginalCustLocON);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Sends the chosen mode with one pair of coordinates: the custom ones when the switch is on,
	 * otherwise the home ones.
	 */
	private class SaveDispatcher extends JSONDispatcher {

		SaveDispatcher(Context context) {
			super(context, context.getString(R.string.MSG_UPDATING), false);
		}

		@Override
		protected String getURL() {
			StringBuilder urlBuilder = new StringBuilder();

			urlBuilder.append("https://api.example/wscalls.php?call=");
			urlBuilder.append("UpdateUserLocSettings&user_id=");
			urlBuilder.append(currentUserId);
			urlBuilder.append("&search_mode=");
			urlBuilder.append(gpsTypeSwitch.isChecked() ? '1' : '0');
			urlBuilder.append("&latitude=");
			urlBuilder.append(gpsTypeSwitch.isChecked() ? other_latitude : latitude);
			urlBuilder.append("&longitude=");
			urlBuilder.append(gpsTypeSwitch.isChecked() ? other_longitude : longitude);

			return urlBuilder.toString();
		}

		protected void onPostExecute(String json) {
			safeCloseDialog();

			storeAPICount();

			try {
				// Only a response of exactly "0" returns a result and closes the screen; any other
				// response leaves the user on the screen.
				if (json.equals("0")) {

					// Example: with the switch on and both locations requested, the result is
					// "Haifa, North, IL", then "\n\rSearching in: ", then the custom city, state
					// and country. With the switch off, only the home part is returned. With the
					// switch on and a single location requested, only the custom part is returned.
					if (!gpsTypeSwitch.isChecked() || returnBothLocations) {
						returnValue = city + ", " + state + ", " + country;
					}
					if (gpsTypeSwitch.isChecked() || returnBothLocations) {
						returnValue = returnValue + ((returnBothLocations) && (gpsTypeSwitch.isChecked()) ?
								"\n\rSearching in: " : "") +
								(gpsTypeSwitch.isChecked() ?
								other_city + ", " + other_state + ", " + other_country : "");
					}

					Intent intent = new Intent();
					intent.putExtra("ReturnPropertyName", returnPropertyName);
					intent.putExtra("ReturnPropertyValue", returnValue);
					setResult(RESULT_OK, intent);
					finish();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}



	/**
	 * Fetches place suggestions for the typed text and fills the autocomplete dropdown. Creating
	 * an instance counts one API use right away, even if the request later fails.
	 */
	private class GetACListDispatcher extends AsyncTask<String, String, JSONArray> {

		private String sQuery = "";
		protected Context theContext;

		GetACListDispatcher(Context context, String subQuery) {
			this.theContext = context;
			this.sQuery = WebUtils.encodeText(subQuery, subQuery.length());
			updateAPICount();
		}

		protected String getURL() {
			return "https://api.example/wscalls.php?call=ACListGPS&subquery=" + sQuery;
		}

		@Override
		protected JSONArray doInBackground(String... params) {
			JSONArray jsonObj = null;
			HttpURLConnection urlConnection = null;

			try {
				URL url = new URL(getURL());
				urlConnection = (HttpURLConnection) url.openConnection();

				int responseCode = urlConnection.getResponseCode();

				if (responseCode == HttpURLConnection.HTTP_OK) {

					InputStream response = urlConnection.getInputStream();

					if (response != null)
						try {
							BufferedReader reader = new BufferedReader(new InputStreamReader(response, "UTF-8"),
									8);
							StringBuilder sb = new StringBuilder();

							String line = null;
							while ((line = reader.readLine()) != null) {
								sb.append(line);
							}
							response.close();

							String ans = sb.toString();
							jsonObj = new JSONArray(ans);
						} catch (Exception e) {
							Log.e("Buffer Error", "Error converting result " + e.toString());
						}
					return jsonObj;
				} else if (urlConnection == null)
					return null;

			} catch (Exception e) {
				Log.w("doInBackground", "Error code RVC001");
				return null;

			} finally {
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
			}
			return jsonObj;
		}

		/**
		 * Both lists are replaced together so their indexes stay aligned for onItemClick and
		 * postAC_click.
		 */
		protected void onPostExecute(JSONArray jsonArray) {
			if (jsonArray != null) {
				try {

					JSONObject json;
					LocationPickerViewController.this.jsonlistOtherLocations = null;
					LocationPickerViewController.this.jsonlistOtherLocations = jsonArray;

					// Declaring an list for holding locations names
					LocationPickerViewController.this.listOtherCities = null;
					LocationPickerViewController.this.listOtherCities = new String[jsonArray.length()];

					for (int i = 0; i < jsonArray.length(); ++i) {
						try {
							json = jsonArray.getJSONObject(i);
							LocationPickerViewController.this.listOtherCities[i] = json.getString("other_city");
							String sStateTemp = json.getString("other_state");

							// An empty state is skipped. Example:
							// {"other_city":"Lyon","other_state":"","other_country":"France"}
							// becomes "Lyon, France". An entry that fails to parse keeps whatever
							// text was built before the error, which may be null.
							if (!sStateTemp.equals(""))
								LocationPickerViewController.this.listOtherCities[i] += ", " + sStateTemp;
							LocationPickerViewController.this.listOtherCities[i] += ", " + json.getString("other_country");
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					populateACList(LocationPickerViewController.this.listOtherCities);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void updateACList() {
		new GetACListDispatcher(this, this.autoTextView.getText().toString())
				.execute(new String[] {});
	}

	/**
	 * A new adapter replaces the old one on each response, and the dropdown is opened only when it
	 * is not already showing.
	 */
	private void populateACList(String[] arrACChoices) {
		try {
			ArrayAdapter<String> actv_adapter = new ArrayAdapter<String>(this, R.layout.cust_select_dialog_item,
					arrACChoices);
			this.autoTextView.setAdapter(actv_adapter);
			if (!autoTextView.isPopupShowing())
				this.autoTextView.showDropDown();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Member Variables
	String[] listOtherCities = null;
}

/*
 * Shows and stores map preferences: two seek-bar limits, a traffic checkbox and a default marker
 * picked from a spinner of pins. All values live in the private SharedPreferences file named by
 * SHARED_PREFERENCES. onCreate reads them with defaults of 100, 50, false and "Pin Red" and pushes
 * them into the views. Seek-bar values are written when the user lifts a finger, while the
 * checkbox and spinner are written in onPause and again in onStop. The spinner rows come from
 * MyCustomAdapter, which draws each pin's name and icon from the shared Pins object held by
 * MyApplication.
 */
package com.garrafen.poiloaderlite;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.garrafen.poiloaderlite.model.Pins;

public class Settings extends SherlockFragmentActivity {

	// Tag for debugging
	private static final String TAG = Settings.class.getSimpleName();

	// View vairiables
	private TextView _valueMaxOnScreen;
	private TextView _valueMaxReturned;
	private SeekBar _seekbarMaxOnScreen;
	private SeekBar _seekBarMaxReturned;
	private CheckBox _checkBoxTraffic;
	/**
	 * Holds the last value released on the on-screen seek bar; it is set in onStopTrackingTouch.
	 */
	private int _onScreenNewProgressValue;
	private int _returnNewProgressValue;
	private AdView _adView;
	/**
	 * These are fallbacks for when a preference is absent; onCreate replaces them with the stored
	 * values.
	 */
	private int _onScreenCurrentProgress = 100;
	private int _returnCurrentProgress = 50;
	private SharedPreferences _sharedPreferences;
	/**
	 * These are key names in the preference file. The same strings are used for reading and
	 * writing, so changing one makes earlier saved values unreachable.
	 */
	private String ON_SCREEN_KEY_PROGRESS = "on_screen_key_progress";
	private String Returned_KEY_PROGRESS = "returned_key_progress";
	private String SHARED_PREFERENCES = "preference_progress";
	private String TRAFFIC_PREFERENCE = "traffic_preference";
	private boolean _trafficChecked;
	/**
	 * Taken from the MyApplication instance, so this screen shares the pin lists with the rest of
	 * the app.
	 */
	public Pins _pins;
	public Spinner _pinSpinner;
	private String WAZE_PREFERENCE = "waze_preference";
	private String DEFAULT_MARKER_PREFERENCE = "default_marker_preference";
	private String _defaultMarker;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate. The layout is set first so the ad view can be found by id.
		setContentView(R.layout.settings);

		// Create an ad.
		try {
			this._adView = (AdView) this.findViewById(R.id.adView);

			// Initiate a generic request to load it with an ad
			AdRequest adRequest = new AdRequest.Builder()
					.addTestDevice("0149C1C00F00E004")
					.addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
			_adView.loadAd(adRequest);
		} catch (Exception e) {
			Toast.makeText(this, "Error loading Ad", Toast.LENGTH_LONG).show();
		}

		MyApplication myApp = (MyApplication) getApplicationContext();
		_pins = myApp.pins;

		super.onCreate(savedInstanceState);

		getSupportActionBar().setBackgroundDrawable(
				getResources().getDrawable(R.drawable.ab_bg_gray));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.settings);

		_pinSpinner = (Spinner) findViewById(R.id.pin_spinner_settings);

		// The adapter is built on pinNamesArray, but MyCustomAdapter labels each row from
		// shownNames, so the two must share order and length.
		_pinSpinner.setAdapter(new MyCustomAdapter(Settings.this,
				R.layout.spinner_pin_row_layout, _pins.pinNamesArray));

		// get any previous preferences
		_sharedPreferences = getSharedPreferences(SHARED_PREFERENCES,
				Context.MODE_PRIVATE);

		// With no stored value, the on-screen limit starts at 100 and the returned limit at 50,
		// matching the field initializers.
		_onScreenCurrentProgress = _sharedPreferences.getInt(
				ON_SCREEN_KEY_PROGRESS, 100);

		_returnCurrentProgress = _sharedPreferences.getInt(
				Returned_KEY_PROGRESS, 50);

		_trafficChecked = _sharedPreferences.getBoolean(TRAFFIC_PREFERENCE,
				false);

		_defaultMarker = _sharedPreferences
				.getString(DEFAULT_MARKER_PREFERENCE, "Pin Red");

		// Needs _defaultMarker to be read first, since the selection is looked up from it.
		setPinSpinnerFromPreferences();

		_valueMaxOnScreen = (TextView) findViewById(R.id.textViewMaxOnScreen);
		_valueMaxReturned = (TextView) findViewById(R.id.textViewMaxReturned);
		_seekbarMaxOnScreen = (SeekBar) findViewById(R.id.seekBarMaxOnScreen);
		_seekBarMaxReturned = (SeekBar) findViewById(R.id.SeekBarMaxReturn);
		_checkBoxTraffic = (CheckBox) findViewById(R.id.checkBoxTraffic);

		// Values are set before the listeners are attached, so no onProgressChanged fires here and
		// the labels are filled by hand instead.
		_checkBoxTraffic.setChecked(_trafficChecked);
		_seekbarMaxOnScreen.setProgress(_onScreenCurrentProgress);
		_valueMaxOnScreen
				.setText(String.valueOf(_seekbarMaxOnScreen.getProgress()));
		_seekBarMaxReturned.setProgress(_returnCurrentProgress);
		_valueMaxReturned
				.setText(String.valueOf(_seekBarMaxReturned.getProgress()));

		_seekbarMaxOnScreen
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// Only updates the label while dragging; nothing is stored until the
						// finger is released.
						_valueMaxOnScreen.setText(String.valueOf(progress));
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						_onScreenNewProgressValue = seekBar.getProgress();

						// update current value
						_onScreenCurrentProgress = _onScreenNewProgressValue;

						// commit writes synchronously, so the new value is stored before the
						// callback returns.
						SharedPreferences.Editor editor = _sharedPreferences
								.edit();

						// save progress value
						editor.putInt(ON_SCREEN_KEY_PROGRESS,
								_onScreenNewProgressValue);

						// save the values in the Shared Preferances
						editor.commit();

					}

				});

		_seekBarMaxReturned
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						_valueMaxReturned.setText(String.valueOf(progress));
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {

					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// Same flow as the on-screen bar, but stored under Returned_KEY_PROGRESS.
						_returnNewProgressValue = seekBar.getProgress();

						// update current value
						_returnCurrentProgress = _returnNewProgressValue;

						SharedPreferences.Editor editor = _sharedPreferences
								.edit();

						// save progress value
						editor.putInt(Returned_KEY_PROGRESS,
								_returnNewProgressValue);

						// save the values in the Shared Preferences
						editor.commit();

					}

				});
	}

	/**
	 * Save the check box and spinner values
	 */
	@Override
	protected void onPause() {

		// Grab the new value of the checkbox
		_trafficChecked = _checkBoxTraffic.isChecked();

		SharedPreferences.Editor prefsEditor = _sharedPreferences.edit();

		// update var with the new value
		prefsEditor.putBoolean(TRAFFIC_PREFERENCE, _trafficChecked);

		// Get the spinners current value
		_defaultMarker = _pinSpinner.getSelectedItem().toString();

		// Store the spinners current value
		prefsEditor.putString(DEFAULT_MARKER_PREFERENCE, _defaultMarker);

		// save the new values
		prefsEditor.commit();

		super.onPause();
	}

	/**
	 * Save the check box and spinner values
	 */
	@Override
	public void onStop() {
		// Grab the new value of the checkbox
		_trafficChecked = _checkBoxTraffic.isChecked();

		// Repeats the onPause save, writing the checkbox and spinner state present when the
		// activity stops.
		SharedPreferences.Editor prefsEditor = _sharedPreferences.edit();

		// update var with the new value
		prefsEditor.putBoolean(TRAFFIC_PREFERENCE, _trafficChecked);

		// Get the spinners current value
		_defaultMarker = _pinSpinner.getSelectedItem().toString();

		// Store the spinners current value
		prefsEditor.putString(DEFAULT_MARKER_PREFERENCE, _defaultMarker);

		prefsEditor.commit();

		super.onStop();
	}

	/**
	 * Load the Resources activity when button is clicked.
	 * 
	 * @param v
	 *            current view
	 */
	public void resources(View v) {
		// The View parameter gives this the signature that layout android:onClick handlers need.
		Intent resources = new Intent(Settings.this, Resources.class);
		startActivity(resources);
	}

	/**
	 * Display the users preference for the default POI
	 */
	public void setPinSpinnerFromPreferences() {

		// The position is found by name in shownNames, the same list whose order labels the
		// adapter rows.
		_pinSpinner.setSelection(_pins.shownNames.indexOf(_defaultMarker));

	}

	/**
	 * Renders the pin spinner both closed and dropped down through one method, so both views show
	 * a name and an icon.
	 */
	public class MyCustomAdapter extends ArrayAdapter<String> {

		public MyCustomAdapter(Context context, int textViewResourceId,
				String[] objects) {
			super(context, textViewResourceId, objects);

		}

		@Override
		public View getDropDownView(int position, View convertView,
				ViewGroup parent) {

			return getCustomView(position, convertView, parent);

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			return getCustomView(position, convertView, parent);

		}

		// This funtion called for each row ( Called data.size() times )
		public View getCustomView(int position, View convertView,
				ViewGroup parent) {

			// Get Super view
			super.getView(position, convertView, parent);

			// Get current view
			View row = getLayoutInflater().inflate(
					R.layout.spinner_pin_row_layout, parent, false);

			// Row n gets shownNames.get(n) as its text and element n of shownNameIndextoDrawable
			// as its icon. For example, position 2 uses element 2 of both lists.
			TextView label = (TextView) row.findViewById(R.id.pin_name);

			if (label != null) {
				label.setText(_pins.shownNames.get(position));
				Log.d(TAG, _pins.shownNames.get(position));
			}

			// setCompoundDrawablesWithIntrinsicBounds takes the left, top, right and bottom
			// drawables; only the left slot gets the pin icon.
			label.setCompoundDrawablesWithIntrinsicBounds(
					_pins.shownNameIndextoDrawable.get(position), null, null,
					null);

			return row;
		}

	}// end MyCustomAdapter

	/**
	 * Handles up button
	 */
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		switch (item.getItemId()) {

		// Up button
		case android.R.id.home:
			// create intent to perform "Up" button
			Intent parentActivityIntent = new Intent(Settings.this,
					POILoaderLiteMainMapActivity.class);

			// With CLEAR_TOP, an existing main map activity is brought forward and any activities
			// above it are closed; finish() then ends this screen.
			parentActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(parentActivityIntent);

			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}

/*
 * Runs the main map screen: it shows the map, manages the active POI file and turns stored points
 * of interest into map markers. onCreate and onResume read the camera position, map layer, traffic
 * flag, marker choice and last file from shared preferences, and onPause and onStop write them
 * back. "Find POIs in view" queries the active file's rows inside the visible region on a worker
 * thread, loads them into the application-wide store in MyApplication, then mapEm posts marker
 * creation to the UI thread and findPoisInBounds flags those rows as markers. Incoming intents
 * drive three flows: CSV import (name dialog, then icon dialog, then import thread), shared text
 * resolved to coordinates by a web service, and centering on a single POI. _mappedPoiCounter
 * counts markers against the on-screen limit and only clearMap resets it.
 */
package com.garrafen.poiloaderlite;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.garrafen.poiloaderlite.helpers.BundleKeys;
import com.garrafen.poiloaderlite.helpers.CreateUpgradeDatabase;
import com.garrafen.poiloaderlite.helpers.ImportNewFile;
import com.garrafen.poiloaderlite.helpers.PoisInView;
import com.garrafen.poiloaderlite.model.DbHelper;
import com.garrafen.poiloaderlite.model.POI;
import com.garrafen.poiloaderlite.model.Pins;

import de.cketti.library.changelog.ChangeLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class POILoaderLiteMainMapActivity extends SherlockFragmentActivity
		 implements ActionBar.OnNavigationListener, GoogleMap.OnMapClickListener,
		 			GoogleMap.OnInfoWindowClickListener, AdapterView.OnItemSelectedListener {
	/**
	 * Log tag used by most log calls in this class.
	 */
	private static final String TAG = POILoaderLiteMainMapActivity.class.getSimpleName();
	boolean _locationServiceSet = false;
	private GoogleMap _googleMap;
	private UiSettings _mUiSettings;
	/**
	 * Markers placed by mapEm since the last clearMap. mapEm compares it with _maxPOIOnScreen and
	 * stops adding markers once it reaches that limit.
	 */
	private int _mappedPoiCounter = 0;
	/**
	 * Pin catalogue owned by MyApplication. It supplies the pin names, the name-to-resource-id map
	 * used for marker icons, and the drawables shown in the icon spinner.
	 */
	private Pins _pins;
	/**
	 * Limit on markers on screen, read from preferences with a default of 100 in both onCreate and
	 * onResume.
	 */
	private int _maxPOIOnScreen;
	/**
	 * Limit on rows a single "find in view" query may return, default 50. findPoisInBounds aborts
	 * when the cursor holds this many rows or more.
	 */
	private int _maxPOIReturned;
	/**
	 * Fixed value passed to each ImportNewFile that importNewFileToDB creates.
	 */
	private final int _maxRead = 2000000;
	private ProgressDialog _importProgressDialog;
	private ProgressDialog _mapPOIProgressDialog;
	/**
	 * True while the user is in add-POI mode. onCreateOptionsMenu reads it to choose which menu
	 * items to show, and setUpMapIfNeeded re-attaches the click listener when it is set.
	 */
	private boolean _addPOI = false; 
	private boolean _onCreateCalled = false;
	/**
	 * Name the user chose for the file being imported. The OK button of the name dialog writes it,
	 * and the icon dialog later passes it to importNewFileToDB.
	 */
	private String _newPOIFileName;
	/**
	 * Pin name used for new markers, and the fallback in getMarkerIcon. It comes from preferences
	 * with a default of "Pin Red".
	 */
	private String _userDefaultMarker;
	/**
	 * Cache of pin name to marker bitmap, built on first use by createMarkersFromBitMapDesciptor
	 * so each resource is decoded only once.
	 */
	private HashMap<String, BitmapDescriptor> _markNameToBitMapDescriptor;
	/**
	 * Crosshair icon and its overlay. setAddPoiTrue shows them and setAddPoiFalse hides them.
	 */
	private ImageView addNewPoiIcon;
	private ImageView addNewPoiOverlay;
	private String DEFAULT_MARKER_PREFERENCE = "default_marker_preference";
	private static final String _MAP_LAYER_PREFERENCE = "layer_preference";
	private static final String _TRAFFIC_PREFERENCE = "traffic_preference";
	/**
	 * Last camera target in microdegrees (degrees × 1e6) stored as longs. The literal with leading
	 * zeros is octal, but its value is still 0.
	 */
	private long _saved_lat = 00000000;
	private	long _saved_lng =  000000000;
	/**
	 * Last zoom level, default 1, which gives an almost whole-world view when nothing has been
	 * saved yet.
	 */
	private float _saved_zoom = 1;
	private SharedPreferences _sharedPreferences;
	/**
	 * Name of the private shared-preferences file that holds all settings read and written here.
	 */
	private static final String SHARED_PREFERENCES = "preference_progress";
	private static final String _On_Screen_Key_PROGRESS = "on_screen_key_progress";
	private static final String _Returned_Key_PROGRESS = "returned_key_progress";
	private static final String _SAVED_MAP_LAT = "saved_map_lat";
	private static final String _SAVED_MAP_LNG = "saved_map_lng";
	private static final String _SAVED_MAP_ZOOM = "saved_map_zoom";
	private String _mapLayer;
	private AdView _adView;
	/**
	 * When true, onResume clears the map after setting it up.
	 */
	private boolean _clearMapForNewFile = false;
	private boolean _trafficChecked;
	private MyApplication _myApp;
	private static final String _PREVIOUS_FILE = "previous_file";
	/**
	 * Name of the file that was active when the screen was last paused or stopped, or the
	 * NO_FILE_PREVIOUSLY_SELECTED sentinel. setFile and onResume compare against the sentinel
	 * before looking the name up in the database.
	 */
	private String _previousFile;
	private static final String NO_FILE_PREVIOUSLY_SELECTED = "No previously file was selected. This may be a new install!";
	private ActionBar _actionBar;
	private ArrayAdapter<CharSequence> _list;
	/**
	 * Layer names from R.array.layers_array, indexed by action-bar position.
	 * setMapLayerSpinnerFromPreferences assumes the order hybrid, normal, satellite, terrain, so
	 * the array must keep that order.
	 */
	private String _layersArr[];
	/**
	 * Handler recreated by setupHandlers in each onCreate. Because it is built on the UI thread,
	 * messages that ImportNewFile sends from the import thread are handled on the UI thread.
	 */
	private static Handler _myHandler;
	/**
	 * Locale built from the display names of the default language and country. It is only used to
	 * lowercase layer names so they match the _Layers constants.
	 */
	private Locale locale = new Locale(Locale.getDefault().getDisplayLanguage(), Locale.getDefault().getDisplayCountry());
	private static final String TEMP_FILE = "temp_file_can_delete.csv";

	public ProgressDialog _onUpgradeProgressDialog;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The flag is set and the handler is built before super.onCreate, so both exist before any
		// later step can use them.
		Log.d(TAG, "POILoaderMainMap onCreate called.");
		_onCreateCalled = true;
		setupHandlers();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		// Ad loading is wrapped in a try block, so a failure only shows a toast and startup
		// continues.
		try {
	  	  _adView = (AdView)this.findViewById(R.id.adView);
	  	  AdRequest adRequest = new AdRequest.Builder()
	  	  		.addTestDevice("0149C1C00F00E004")
	  	  		.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
	  	  		.build();
	  	  _adView.loadAd(adRequest);
		} catch (Exception e){
			doToastLong("Error loading Ad");
		}
		
		// The application object holds the state shared across activities: the current file name,
		// the in-memory POIs, the marker maps and the changed-marker buffer.
		_myApp = ((MyApplication)getApplicationContext()); 
    	_pins = _myApp.pins;
		
		_sharedPreferences = getSharedPreferences(SHARED_PREFERENCES, MODE_PRIVATE);
		// Defaults used when the preference is missing: 100 on screen, 50 returned, the normal
		// layer, traffic off, "Pin Red", and the no-file sentinel.
		_maxPOIOnScreen = _sharedPreferences.getInt(_On_Screen_Key_PROGRESS, 100);
		_maxPOIReturned = _sharedPreferences.getInt(_Returned_Key_PROGRESS, 50);
		_mapLayer = _sharedPreferences.getString(_MAP_LAYER_PREFERENCE,
				getString(R.string.normal).toLowerCase(locale));
		_trafficChecked = _sharedPreferences.getBoolean(_TRAFFIC_PREFERENCE, false);
		_userDefaultMarker = _sharedPreferences.getString(DEFAULT_MARKER_PREFERENCE, "Pin Red");
		_previousFile = _sharedPreferences.getString(_PREVIOUS_FILE, NO_FILE_PREVIOUSLY_SELECTED);
		
		// Saved coordinates are read as longs and divided by 1e6 further down.
		_saved_lat = _sharedPreferences.getLong(_SAVED_MAP_LAT, 00000000);
		_saved_lng = _sharedPreferences.getLong(_SAVED_MAP_LNG, 00000000);
		_saved_zoom = _sharedPreferences.getFloat(_SAVED_MAP_ZOOM, 1);
		
		this.getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.ab_bg_gray));
		
		_layersArr = getResources().getStringArray(R.array.layers_array);
		
		_actionBar = getSupportActionBar();
		
		// Set up the dropdown list navigation in the action bar.
		Context context = _actionBar.getThemedContext();
	    // The dropdown adapter uses the same array as _layersArr, so a navigation position indexes
	    // both the same way.
	    _list = ArrayAdapter.createFromResource(context, R.array.layers_array,
	    		R.layout.sherlock_spinner_item);
	    
		_list.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
		_actionBar.setNavigationMode(com.actionbarsherlock.app.ActionBar.NAVIGATION_MODE_LIST);
		// Selecting an entry in the list calls back into onNavigationItemSelected on this
		// activity.
		_actionBar.setListNavigationCallbacks(_list, this);
		_actionBar.setDisplayShowTitleEnabled(false);
		
		// The stored layer must be a lowercase constant name such as "satellite", because
		// setMapLayerSpinnerFromPreferences uses Enum.valueOf.
		setMapLayerSpinnerFromPreferences(_mapLayer);
			
		addNewPoiIcon = (ImageView)findViewById(R.id.add_new_poi_icon);
		addNewPoiOverlay = (ImageView)findViewById(R.id.add_new_poi_icon_overlay);
		
		// Without Play services the map, database setup, SD-card directory and launch intent are
		// all skipped; only the change log still runs.
		boolean servicesAvailable = checkGooglePlayServicesAvailability();
		Log.d("Google Play Services Check Return: ", Boolean.toString(servicesAvailable));
		if (servicesAvailable){
			// The last file is restored before the map is set up and the launch intent is handled,
			// so that a share that starts the app saves to it.
			setFile();
			setUpMapIfNeeded();
			// With no map, setUpMapIfNeeded has shown its install dialog.
			if (_googleMap != null) {
		    	_googleMap.setTrafficEnabled(_trafficChecked);
		    	// Saved coordinates are stored as microdegrees
		    	double lat = _saved_lat / 1e6;
		    	double lng = _saved_lng / 1e6;
		    	LatLng latLng = new LatLng(lat, lng);
				_googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, _saved_zoom));
		    	_googleMap.getUiSettings().setZoomControlsEnabled(true);
				_googleMap.getUiSettings().setCompassEnabled(true);
			}
			// Database create or upgrade failures are only logged, and startup continues.
			try {
				createUpgradeDB();
			} catch (Exception e) {
				Log.d(TAG, " Exception calling createUpgradeDB: " + e.toString());
				e.printStackTrace();
			}
			// Redraws markers that were edited while this activity was not running.
			handleChangedBuffer();
		    // Read SD Card Directory and create it if not found
			try{
				String directory = Environment.getExternalStorageDirectory() + "/POILoader/";
				File f = new File(directory);
				// The directory is created only when nothing exists at that path. A failure from
				// mkdir is ignored, and only an exception shows the toast.
				if(!f.isDirectory() && !f.exists()){
					f.mkdir();
				}
			} catch (Exception e){
				doToastLong("Error writting to the SDCard. Please make sure it is mounted.");
			}
			// The launch intent goes through the same path as later intents, so a file shared
			// while the app is closed is imported the same way as one shared while it is open.
			Intent intent = getIntent();
			onNewIntent(intent);  
	    }
		
		// Shows the change-log dialog when the library reports a first run.
		ChangeLog cl = new ChangeLog(this);
		if (cl.isFirstRun()) {
		   cl.getLogDialog().show();
		}
		
	}


	/**
	 * Restores the last active file only when the application has no current file and a saved name
	 * exists. The saved name becomes current if DbHelper finds it; otherwise the map and memory
	 * are cleared. Example: current null and saved "Parks" present, so current becomes "Parks"; if
	 * "Parks" was deleted, clearMap runs instead. A file that is already current is left
	 * unchanged.
	 */
	private void setFile() {
		if (_myApp.currentFileName != null
				||
				!_previousFile.equals(NO_FILE_PREVIOUSLY_SELECTED)) {
			if (_myApp.currentFileName == null
				&&
				!_previousFile.equals(NO_FILE_PREVIOUSLY_SELECTED)){
				DbHelper dbHelper = new DbHelper(this, _previousFile, "Main.setFile()", null);
				if (dbHelper.isFileExists()) {
					Log.d(TAG, "isFileExists: " + Boolean.toString(dbHelper.isFileExists()));
					_myApp.currentFileName = _previousFile;
				} else {
					Log.d(TAG, "isFileExists: " + Boolean.toString(dbHelper.isFileExists()));
					clearMap();
				}
				dbHelper.close();
			}
		}
	}

	/**
	 * Starts the CreateUpgradeDatabase task with three null arguments. An exception thrown while
	 * starting it is logged and does not stop startup.
	 */
	private void createUpgradeDB() {
		CreateUpgradeDatabase createUpgradeDatabase = new CreateUpgradeDatabase(this);
		try {
			createUpgradeDatabase.execute(null, null, null);
		} catch (Exception e) {
			Log.d(TAG, "createUpgradeDatabase.execute exception");
			e.printStackTrace();
		}
		Thread upgradeThread = new Thread() {
			  public void run() {
			  }
			};
			upgradeThread.start();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		com.actionbarsherlock.view.MenuInflater inflater = getSupportMenuInflater();
	    inflater.inflate(R.layout.main_options_menu, menu);
	    
	    // Without a file the title tells the user no file is loaded. The other branches show the
	    // current file name as the title.
	    if (_myApp.currentFileName == null) {
	    	_actionBar.setDisplayShowTitleEnabled(true);
			menu.findItem(R.id.files).setVisible(false);
			menu.findItem(R.id.settings).setVisible(false);
			menu.findItem(R.id.add_poi).setVisible(false);
			menu.findItem(R.id.add_poi_gps).setVisible(false);
			menu.findItem(R.id.clear_map).setVisible(false);
		    menu.findItem(R.id.findPOI).setVisible(false);
		    menu.findItem(R.id.menu).setVisible(false);
		    menu.findItem(R.id.addNewPoiHere).setVisible(false);
			menu.findItem(R.id.doneAddingPois).setVisible(false);
			_actionBar.setTitle(R.string.no_file_loaded);
		} else if (_addPOI) {
			_actionBar.setDisplayShowTitleEnabled(true);
			menu.findItem(R.id.filesnull).setVisible(false);
			menu.findItem(R.id.settingsNoFIle).setVisible(false);
			menu.findItem(R.id.findPOI).setVisible(false);
			menu.findItem(R.id.menu).setVisible(false);
			menu.findItem(R.id.addNewPoiHere).setVisible(true);
			menu.findItem(R.id.doneAddingPois).setVisible(true);
			_actionBar.setTitle(_myApp.currentFileName);
		} else {
			_actionBar.setDisplayShowTitleEnabled(true);
			menu.findItem(R.id.filesnull).setVisible(false);
			menu.findItem(R.id.settingsNoFIle).setVisible(false);
			menu.findItem(R.id.addNewPoiHere).setVisible(false);
			menu.findItem(R.id.doneAddingPois).setVisible(false);
			_actionBar.setTitle(_myApp.currentFileName);
		}
	    
	    return true;
	}
	
	/**
	 * Opens the store listing of the full version. The MenuItem parameter lets it be bound as a
	 * menu click handler.
	 */
	public void getFullVersion(MenuItem i) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.poiloader"));
		startActivity(intent);
	}
	
    /**
     * Messages carry a Bundle. "IOException" set to true shows a read-error alert naming
     * "filePath". A "message" key shows a toast with the duration in "length". Database-upgrade
     * keys are accepted and ignored.
     */
    private void setupHandlers() {
		_myHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				Log.d(TAG, "Message sent to Handler.");
				Bundle bundle = msg.getData();
				Boolean ioExecption = false;
				// A missing key leaves the flag false, so any other message goes to the else
				// branch.
				if (bundle.containsKey("IOException")) {
					ioExecption = bundle.getBoolean("IOException");
				}
				if (ioExecption) {
					String filePath = bundle.getString("filePath");
					AlertDialog.Builder alertbox = new AlertDialog.Builder(POILoaderLiteMainMapActivity.this);
					alertbox.setMessage("There was an error reading file: "+filePath+"\n Please check the file format and try again.");
					alertbox.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
						}
					});
					alertbox.show();
				} else {
					Log.d(TAG, "Handler else.");
					Log.d(TAG, "bundle.containsKey(BundleKeys.ON_DB_UPGRADE): "+bundle.containsKey(BundleKeys.ON_DB_UPGRADE));
					if (bundle.containsKey("message")) {
						String message = bundle.getString("message");
						int length = bundle.getInt("length");
						Toast.makeText(POILoaderLiteMainMapActivity.this, message, length).show();
					} else if (bundle.containsKey(BundleKeys.ON_DB_UPGRADE) || bundle.containsKey(BundleKeys.DB_UPGRADE_MESSAGE)) {
						// Database upgrade in progress; nothing to do here.
					} else if (bundle.containsKey(BundleKeys.DB_UPGRADE_FINISHED)) {
						// Database upgrade finished; nothing to do here.
					}
				}
				
			}
		};
	}
    
    /**
     * Reports every item as handled and does nothing else; the work is done by the public methods
     * that take a MenuItem.
     */
    @Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		
		return true;
	}
	
	/**
	 * Enters add mode. The crosshair marks the map center that addNewPoiFromMapViewCenter uses,
	 * and rebuilding the menu shows the add-here and done items.
	 */
	public void setAddPoiTrue(MenuItem mi) {
		_addPOI = true;
		addNewPoiIcon.setVisibility(View.VISIBLE);
		addNewPoiOverlay.setVisibility(View.VISIBLE);
		invalidateOptionsMenu();
	}
	
	public void setAddPoiFalse(MenuItem mi) {
		_addPOI = false;
		addNewPoiIcon.setVisibility(View.GONE);
		addNewPoiOverlay.setVisibility(View.GONE);
		invalidateOptionsMenu();
	}
	
	/**
	 * Adds a POI at the current GPS fix. getMyLocation may return null when there is no fix, and
	 * the exception that follows is caught here and turned into the location-provider dialog. The
	 * marker is created first so that saveNewPoiToDb can link the stored POI to it.
	 */
	public void addPOIFromGPS(MenuItem mi) {
		_addPOI = true;
		try {
			LatLng latlng = new LatLng(
					_googleMap.getMyLocation().getLatitude(),
					_googleMap.getMyLocation().getLongitude()
					);
			Marker marker = _googleMap.addMarker(new MarkerOptions()
		    .position(latlng)
		    .title(getString(R.string.new_poi_title))
		    .snippet(getString(R.string.new_poi_snippet))
		    .icon(getMarkerIcon(_userDefaultMarker)));
			DbHelper.saveNewPoiToDb(this, _myApp, _myApp.createNewPOIFromMarker(marker, _userDefaultMarker), marker);
		    // Animate the camera to the new marker with a zoom of 15.
		    CameraPosition cameraPosition = new CameraPosition.Builder()
		    .target(marker.getPosition())
		    .zoom(15)
		    .build();
		    _googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
		    marker.showInfoWindow();
		} catch (Exception e) {
			noLocationProviderDialog();
		}
	}
	
	/**
	 * Offers a shortcut to the system location settings, so the user can turn on a provider and
	 * retry.
	 */
	public void noLocationProviderDialog() {
		AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
		alertbox.setTitle("Your location could not be found");
		alertbox.setMessage("If this continues to occur please make sure that you have at least one location provider turned on in settings, i.e., GPS enabled, cellular location services, or WiFi location.");
		alertbox.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				Intent launch_settings = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivityForResult(launch_settings, 0);
			}
		});
		alertbox.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				
			}
		});
		alertbox.show();
	}
	
	/**
	 * Builds the cache once: each shown pin name is mapped to a descriptor decoded from its
	 * drawable resource id. Later calls leave an existing cache untouched.
	 */
	private void createMarkersFromBitMapDesciptor() {
		if (_markNameToBitMapDescriptor == null) {
			_markNameToBitMapDescriptor = new HashMap<String, BitmapDescriptor>();
			Iterator<Map.Entry<String, Integer>> it = _myApp.pins.shownNameToID.entrySet().iterator();
		    while (it.hasNext()) {
		        Map.Entry<String, Integer> pairs = it.next();
		        int id = pairs.getValue();
		        BitmapDescriptor bitMapDesc = BitmapDescriptorFactory
		        		.fromResource(id);
		        _markNameToBitMapDescriptor.put(pairs.getKey(), bitMapDesc);
		    }
		} 
	}
	
	/**
	 * Returns the icon for a pin name, or the icon of the user's default pin when the name is
	 * unknown. Example: "Pin Blue" missing from the cache returns the "Pin Red" descriptor. If the
	 * default name is missing as well, HashMap.get returns null.
	 */
	public BitmapDescriptor getMarkerIcon(String mapIconName) {
		Log.d(TAG, "MAP Icon: " + mapIconName);
		if (_markNameToBitMapDescriptor == null) {
			createMarkersFromBitMapDesciptor();
		}
		Log.d(TAG, "_markNameToBitMapDescriptor.size(): " + _markNameToBitMapDescriptor.size());
		return _markNameToBitMapDescriptor.containsKey(mapIconName) ?
				_markNameToBitMapDescriptor.get(mapIconName)
				: _markNameToBitMapDescriptor.get(_userDefaultMarker);
	}
	
	// This are the layer names in the values xml file. No need for a map base just a list of options.
	// the case of these needs to match.
	private enum _Layers { hybrid, normal, satellite, terrain }; 
	/*******************
	 * Layers
	 *******************/
	public void setMapLayerSpinnerFromPreferences(String layer) {
		// Translates a stored lowercase layer name into an action-bar position: hybrid 0, normal
		// 1, satellite 2, terrain 3. valueOf throws IllegalArgumentException for any other string,
		// including a capitalised "Normal".
		Log.d(TAG, "PREFERENCES LAYER: " + layer);
		switch (_Layers.valueOf(layer)){
			case hybrid:
				_actionBar.setSelectedNavigationItem(0);
				break;
			case normal:
				_actionBar.setSelectedNavigationItem(1);
				break;
			case satellite:
				_actionBar.setSelectedNavigationItem(2);
				break;
			case terrain:
				_actionBar.setSelectedNavigationItem(3);
				break;
			default:
				_actionBar.setSelectedNavigationItem(0);
				break;
			}
	}
	
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// Changes the layer only when the map exists; otherwise checkReady shows a toast.
		if (checkReady()) {
			 Log.i("LDA", "item selected at position " + position + " with string " + parent.getItemAtPosition(position));
			 setLayer((String) parent.getItemAtPosition(position));
		}
	}

	/**
	 * Compares against the display strings but stores the lowercase form, because that form must
	 * equal a _Layers constant for the next valueOf call. For example, if R.string.satellite reads
	 * "Satellite", the map type becomes MAP_TYPE_SATELLITE and _mapLayer becomes "satellite".
	 * Unknown names are only logged, and the map type stays as it was.
	 */
	private void setLayer(String layerName) {
		if (layerName.equals(getString(R.string.normal))){
			_googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			_mapLayer = getString(R.string.normal).toLowerCase(locale);
		} else if (layerName.equals(getString(R.string.hybrid))){
			_googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
			_mapLayer = getString(R.string.hybrid).toLowerCase(locale);
		} else if (layerName.equals(getString(R.string.satellite))){
			_googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
			_mapLayer = getString(R.string.satellite).toLowerCase(locale);
		} else if (layerName.equals(getString(R.string.terrain))){
			_googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
			_mapLayer = getString(R.string.terrain).toLowerCase(locale);
		} else {
			Log.i("LDA", "Error setting layer with name " + layerName);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		
	}

	/***********
	 * 
	 * Maping Loading the actul Map 
	 * 
	 * **********
	 */
	public boolean checkGooglePlayServicesAvailability() {
		// Returns true only for ConnectionResult.SUCCESS. Any other result shows the library's
		// non-cancelable error dialog with request code 69. onCreate, onResume, onPause and onStop
		// all call this check, so the dialog can appear on each of them.
		boolean gooServerAvailable = false;
		int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (result != ConnectionResult.SUCCESS) {
			Dialog dialog = GooglePlayServicesUtil.getErrorDialog(result, this, 69);
			dialog.setCancelable(false);
			dialog.show();
			Log.d("GooglePlayServicesUtil Check", "Result is: " + result);	
		} else {
			Log.d("GooglePlayServicesUtil Check", "Result is: " + result);
			gooServerAvailable = true;
		}
		return gooServerAvailable;
	}

	private void setUpMapIfNeeded() {
		// With a map already in place, this only re-attaches the click listener while in add mode.
		if (_googleMap != null && _addPOI) {
			_googleMap.setOnMapClickListener(this);
		}
	    // Do a null check to confirm that we have not already instantiated the map.
		Log.d(TAG, Integer.toString(GooglePlayServicesUtil.isGooglePlayServicesAvailable(this)));
		if (_googleMap == null) {
			
			try {
				Log.d(TAG, "POILoaderMainMap setting up mapFragment.");
				// A newly obtained map has no markers, so the in-memory POIs of the current file
				// are dropped. That keeps their marker flags from claiming they are already shown.
				_googleMap = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
				if (_myApp.currentFileName != null ){
					DbHelper.clearAllPoisFromMemory(this, _myApp);
				} 
			} catch (Exception e) {
				e.printStackTrace();
			}
			// When the map is still null after the fragment lookup, the user is asked to install
			// Maps instead of the map being configured.
			if (isGoogleMapsInstalled() && _googleMap != null) {
				setUpMap();
			}
			else {
				AlertDialog.Builder dialog = new AlertDialog.Builder(this);
				dialog.setMessage(getString(R.string.installGoogleMaps));
				dialog.setCancelable(true);
				dialog.setPositiveButton(getString(R.string.get_google_maps), getGoogleMapsListener());
				dialog.show();
			}
		}
	}
	
	public boolean isGoogleMapsInstalled() {
	    return true;
	}

    /**
     * The positive button opens the store page for Maps and then closes this activity.
     */
    public DialogInterface.OnClickListener getGoogleMapsListener() {
    	return new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which) {
    			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.apps.maps"));
    			startActivity(intent);
    			finish();
    		}
    	};
    }
    
    /**
     * Turns on the my-location layer and caches the UiSettings that the set*Enabled methods use.
     * It also routes map clicks and info-window clicks to this activity.
     */
    private void setUpMap() {
		_googleMap.setMyLocationEnabled(true);
		_mUiSettings = _googleMap.getUiSettings();
		_googleMap.setOnMapClickListener(this);
		_googleMap.setOnInfoWindowClickListener(this);
	}


	@Override
	public void onMapClick(LatLng arg0) {
		
	}

    /**
     * Places a new POI at the camera target, which is the point under the crosshair. The marker is
     * created first and then saved through DbHelper together with the marker.
     */
    public void addNewPoiFromMapViewCenter(MenuItem menuItem) {
    	LatLng latlng =
    			_googleMap.getCameraPosition().target;
    	Marker marker = _googleMap.addMarker(new MarkerOptions()
	    .position(latlng)
	    .title(getString(R.string.new_poi_title))
	    .snippet(getString(R.string.new_poi_snippet))
	    .icon(getMarkerIcon(_userDefaultMarker)));
    	DbHelper.saveNewPoiToDb(this, _myApp, _myApp.createNewPOIFromMarker(marker, _userDefaultMarker), marker);
    	marker.showInfoWindow();
	}
	
	// Handle info window click
	private void startPointInfoActivity(Marker m) { 
		Intent pointinfo = new Intent(this, PointInfo.class);
		int poiIndex = _myApp.getPOIIndex(m);
		Log.d(TAG, "POI INDEX: "+ Integer.toString(poiIndex));
		pointinfo.putExtra(getString(R.string.poiIndex), poiIndex);
		startActivity(pointinfo);
	}
	
	public void searchView(MenuItem m) {
		Intent searchView = new Intent(this, SearchView.class);
		startActivity(searchView);
	}
	
	/**
	 * Returns false and shows a toast while the map is null. Every public map setter and the layer
	 * callbacks check this first.
	 */
	private boolean checkReady() {
		boolean ready;
		if (_googleMap == null) {
			doToastShort("The Map in not ready yet.");
			ready = false;
		} else {
			ready = true;
		}
		return ready;
	}
	
	public void clearMapButton(MenuItem mi) {
		clearMap();
	}
	
	/**
	 * Removes every marker and shape from the map and resets the on-screen counter. It then drops
	 * the in-memory POIs through DbHelper; that last step runs even when the map is null.
	 */
	public void clearMap() {
		if (_googleMap != null) {
			_googleMap.clear();
			_mappedPoiCounter = 0;
		}
		DbHelper.clearAllPoisFromMemory(this, _myApp);
	}
	
	private void fullVersionDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.ic_launcher);
		builder.setTitle("Get full the version?");
		builder.setMessage(
				"You have already reached maxinum number of files allowed in POI Loader lite, 10, " +
				"and no more files can be created.You can delete unwanted files to allow the " +
				"creation of new ones.\n\n" +
				"Would you like to upgrade the full version for UNLIMITED files?\n\n" +
				"Please note that after installing the full version you will need to export your " +
				"files from the lite version and import them into the full version." +
					"");
		builder.setView(null)
	             .setPositiveButton("OK", new DialogInterface.OnClickListener() {
	                 public void onClick(DialogInterface dialog, int id) {
	                	 Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.poiloader"));
	         			startActivity(intent);
	                 }
	             })
	             .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	                 public void onClick(DialogInterface dialog, int id) {
	                	 dialog.cancel();
	                 }
	             });      
	      builder.show();
	}
	
	/*
	 * Import a file into the SQLite database
	 *
	 */
	public void importNewFileToDB(final String filePath, final String fileName, final String newPOIFileName, final String icon){
		// The lite build allows at most 10 files. At 10 or more, the upgrade dialog is shown
		// instead of importing.
		if ( DbHelper.getFileCount(this) >= 10) {
			fullVersionDialog();
		} else {
			// The progress dialog cannot be cancelled and is handed to ImportNewFile, so the
			// import thread can report progress while it runs.
			_importProgressDialog = new ProgressDialog(this);
			_importProgressDialog.setCancelable(false);
			_importProgressDialog.setCanceledOnTouchOutside(false);
			_importProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			_importProgressDialog.setIcon(R.drawable.ic_launcher);
			_importProgressDialog.setTitle("Importing File");
			_importProgressDialog.setMessage("Importing:\n" + newPOIFileName +"\n\nFrom file:\n"+fileName+"\n\nPLEASE WAIT...");
			_importProgressDialog.show();
			
			// Import runs off the UI thread, and every dialog or toast it raises is posted back
			// with runOnUiThread or the *OnUiThread helpers.
			Thread importNewFileToDbThread = new Thread() {
				public void run() {
					try {
						Log.d(TAG, newPOIFileName);
						ImportNewFile importNewFile = new ImportNewFile(_myHandler, POILoaderLiteMainMapActivity.this, _maxRead, _importProgressDialog, newPOIFileName, filePath, fileName, icon);
						importNewFile.importFile();
						if (importNewFile.fileReaderFailed()) {
							doToastLongOnUiThread("There was an error reading file: "+fileName+"\n Please check the file format and try again.");
						} else {
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
					   				// Activating the import makes it the current file, rebuilds
					   				// the menu and clears the map so markers from the old file
					   				// disappear.
					   				AlertDialog.Builder alertbox = new AlertDialog.Builder(POILoaderLiteMainMapActivity.this);
									alertbox.setTitle("Activate imported file?");
									alertbox.setMessage("Would you like to active "+newPOIFileName + " that you just imported?");
									alertbox.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface arg0, int arg1) {
											_myApp.currentFileName = newPOIFileName;
											invalidateOptionsMenu();
											clearMap();
										}
									});
									alertbox.setNeutralButton("No", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface arg0, int arg1) {
											
										}
									});
									alertbox.show();
								}
							});
						}
					} catch (final Exception ex) {
						runOnUiThread(new Runnable() {
							public void run() {
								Log.d(TAG, ex.toString());
								doToastShortOnUiThread("Exception, invaild file format...");
								_importProgressDialog.dismiss();
							}});
					}
					_importProgressDialog.dismiss();
				}
			};
			importNewFileToDbThread.start();
		}
	}
	
	/*
	 * This function will find all POIs in the database that are within the current bounds of the screen.
	 * This function will then cause the POIS to be placed on the map.
	 */
	public void attemptputPOIOnMap(MenuItem mi){
		try {
			_mapPOIProgressDialog = new ProgressDialog(this);
			_mapPOIProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			_mapPOIProgressDialog.setCancelable(false);
			_mapPOIProgressDialog.setCanceledOnTouchOutside(false);
			_mapPOIProgressDialog.setIcon(R.drawable.ic_launcher);
			_mapPOIProgressDialog.setTitle(_myApp.currentFileName);
			_mapPOIProgressDialog.setMessage("Finding POI's in view from file "+_myApp.currentFileName);
			_mapPOIProgressDialog.show();
			// The visible region is read here on the UI thread before the worker starts, because
			// GoogleMap methods must be called on the main thread.
			final VisibleRegion vRegion = _googleMap.getProjection().getVisibleRegion();
			Thread findPoisInBoundsThread = new Thread(){ 
				public void run(){ 
					findPoisInBounds(vRegion);
					_mapPOIProgressDialog.dismiss();	
				} 
			};
			findPoisInBoundsThread.start();
			
		} catch (Exception e2) {
			doToastShort("Exception, Find POI Failed");
			_mapPOIProgressDialog.dismiss();
		}
	}
	
	/**
	 * Runs on the worker thread. It loads rows of the current file that fall inside the region
	 * into memory, lets mapEm turn them into markers, and then sets is_marker to 1 for the rows
	 * mapEm mapped. With no current file it only offers the files list.
	 */
	private void findPoisInBounds(VisibleRegion vRegion) {
		if (_myApp.currentFileName == null) {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					AlertDialog.Builder alertbox = new AlertDialog.Builder(POILoaderLiteMainMapActivity.this);
					alertbox.setMessage("No file loaded...");
					alertbox.setPositiveButton("Get File", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
							listOfFiles();
						}
					});
					alertbox.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
							
						}
					});
					alertbox.show();
				}
			});
		} else {
		int count = 0;
		// PoisInView builds the bounding-box query from the visible region and the application
		// state.
		PoisInView poisInView = new PoisInView(vRegion, _myApp);
		String getNewPOIsInBoundsSQL = poisInView.getNewPOIsInBoundsSQL();
		
		DbHelper dbHelper = new DbHelper(this, _myApp.currentFileName, "Main.findPoisInBounds()", null);
		String activeFileId = dbHelper.getFileIdForFileName(); 
		SQLiteDatabase tmpReadDb = dbHelper.getReadableDatabase();
		// Reopens the database only when the returned handle is closed and not read-only.
		if (!tmpReadDb.isOpen() && !tmpReadDb.isReadOnly()) {
			tmpReadDb.close();
			tmpReadDb = dbHelper.getReadableDatabase();
		}		
		Cursor cursor;
		try {
			Log.d(TAG, getNewPOIsInBoundsSQL);
			cursor = tmpReadDb.rawQuery(
					getNewPOIsInBoundsSQL, 
					null);
			Log.d(TAG, String.valueOf(cursor.getCount()));
		} catch (Exception e) {
			Log.d(TAG, "getNewPOIsInBoundsSQL exception: "+ e.toString());
			tmpReadDb.close();
			dbHelper.close();
			return;
		}
		
		Log.d(TAG, "Cursor count: " + cursor.getCount());
		// The horizontal progress bar runs from 0 to the row count and advances once per row in
		// the loop below.
		_mapPOIProgressDialog.setMax(cursor.getCount());
		_mapPOIProgressDialog.setProgress(count);
		
		// Example with the default limit of 50: a result of 50 rows aborts with "please zoom in",
		// while 49 rows are loaded. Every abort closes the cursor, the database and the helper
		// before returning.
		if (cursor.getCount() >= _maxPOIReturned) {
			doToastShortOnUiThread("To many POI's. Please zoom in...");
			cursor.close();
			tmpReadDb.close();
			dbHelper.close();
			return;
		} else if (cursor.getCount() == 0) {
			doToastShortOnUiThread("0 new POI's in view...");
			cursor.close();
			tmpReadDb.close();
			dbHelper.close();
			return;
		}
		
		final ArrayList<Long> rowsInBounds = new ArrayList<Long>();
		try {
			if (cursor.moveToFirst()) {
				do {
					// Only rows with 0 in column 7 that are not in memory yet (left without a marker
					// at the on-screen limit) are loaded. Other rows are skipped but still counted
					// toward the limit.
					if (cursor.getInt(7) == 0 && !_myApp.containsPOI(cursor.getInt(0))) {
						// Cursor columns in order: 0 id, 2 name, 3 snippet, 4 latitude, 5
						// longitude, 6 icon name, 7 is_marker flag.
						POI poi = new POI(
								cursor.getInt(0),		//id
								cursor.getString(2),	//name
								cursor.getString(3),	//snippet
								cursor.getDouble(4),	//lat
								cursor.getDouble(5),	//lng
								cursor.getString(6),	//icon
								false					//set as marker
								);
						_myApp.addPOI(poi);
					}
					count = count + 1;
					if (count == _maxPOIReturned) {
						doToastShortOnUiThread("To many POI's. Please zoom in...");
						cursor.close();
						tmpReadDb.close();
						dbHelper.close();
						return;
					}
					_mapPOIProgressDialog.setProgress(cursor.getPosition() + 1);
				} while(cursor.moveToNext());
			}
			tmpReadDb.close();
		} catch (Exception ex) {
			tmpReadDb.close();
		}
		cursor.close();
		
		// mapEm adds the id of each POI it maps to rowsInBounds, so the list is empty before this
		// call and filled after it.
		mapEm(rowsInBounds);	/*map fuction maps the POIS on the screen*/
		
		SQLiteDatabase tmpWriteDb = dbHelper.getWritableDatabase();
		if (!tmpWriteDb.isOpen()
			&& !tmpWriteDb.isDbLockedByCurrentThread()) {
			tmpWriteDb.close();
			tmpWriteDb = dbHelper.getWritableDatabase();
		}
		// All flag updates run in one transaction. setTransactionSuccessful runs after the catch,
		// so rows updated before an exception are still committed.
		tmpWriteDb.beginTransaction();
		// The file id and row id are bound as arguments instead of being concatenated into the
		// SQL.
		String updateSQL = "UPDATE poi_table SET is_marker = '1' WHERE files_id = ? AND _id = ?";
		int i = 0;
		try {
			while (i < rowsInBounds.size()) {
				Object[] bindArgs = {activeFileId, String.valueOf(rowsInBounds.get(i))};
				tmpWriteDb.execSQL(
					updateSQL, 
					bindArgs);
				i = i + 1;
			}
		}catch (Exception c) {
			Log.d(TAG, "updateSQL Exception: " + c.toString());
			doToastShortOnUiThread("Error setting is_marker to 1");
		}
	    	tmpWriteDb.setTransactionSuccessful();
	        tmpWriteDb.endTransaction();
		tmpWriteDb.close();
		dbHelper.close();
		}
		_mapPOIProgressDialog.dismiss();
	}
	
	
	
	/**
	 * Called from the worker thread. It builds MarkerOptions for every POI in memory, turning
	 * "<br>" in snippets into " | ". It then posts one addMarker task to the UI thread for each
	 * POI whose isMarker flag is false. Ids, counts and flags are updated at once, before the
	 * posted tasks run.
	 */
	public void mapEm(final ArrayList<Long> newMapPOIKeys) {
		// Replace the search progress dialog with a mapping progress dialog.
		runOnUiThread(new Runnable() {
			public void run() {
				_mapPOIProgressDialog.dismiss();
				_mapPOIProgressDialog = new ProgressDialog(POILoaderLiteMainMapActivity.this);
				_mapPOIProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				_mapPOIProgressDialog.setCancelable(false);
				_mapPOIProgressDialog.setCanceledOnTouchOutside(false);
				_mapPOIProgressDialog.setIcon(R.drawable.ic_launcher);
				_mapPOIProgressDialog.setTitle(_myApp.currentFileName);
				_mapPOIProgressDialog.setMessage("Mapping POI's found in view...\n\nPlease wait as this may take some time if thousands of POI's are being mapped.");
				_mapPOIProgressDialog.show();
			}
		});
		
		// Marker options are looked up later with the same POI objects as keys.
		final HashMap<POI, MarkerOptions> poiToMarkerOptions = new HashMap<POI, MarkerOptions>();
		
		int i = 0;
		while (i < _myApp.getPoisSize()) {
			LatLng latlng = new LatLng(_myApp.getPOI(i).lat, _myApp.getPOI(i).lng);
			MarkerOptions markerOptions = new MarkerOptions();
			markerOptions.position(latlng).title(_myApp.getPOI(i).name)
		    .snippet(_myApp.getPOI(i).snippet.replace("<br>"," | "))
		    .icon(getMarkerIcon(_myApp.getPOI(i).icon))
		    ;
			poiToMarkerOptions.put(
					_myApp.getPOI(i), 
					markerOptions);
			i = i + 1;
		}
		
		int count = 0;
		i = 0;
		while (i < _myApp.getPoisSize()) {
			// Example: limit 100, 95 already mapped and 10 new POIs means 5 are mapped. The loop
			// then breaks and the dialog reports that 5 were returned.
			if (_mappedPoiCounter >= _maxPOIOnScreen) {
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						Log.d(TAG, "DISMISS");
						_mapPOIProgressDialog.dismiss();
					}
				});
				maxOnScreenPOIsDialog(count);
				break; //Break out of the while loop if the max number of POIs on screen is reached.
			} else {
				if (!_myApp.getPOI(i).isMarker) {
					// The posted task reads getPOI(index) when it runs, so the application's list
					// must keep its order until the UI thread has processed these tasks.
					final int index = i;
					try {
						runOnUiThread(new Runnable() {
							
							public void run() {
								Marker marker = _googleMap.addMarker(poiToMarkerOptions.get(_myApp.getPOI(index)));
								Log.d(TAG, _myApp.getPOI(index).icon);
								_myApp.putMappedPOI(marker, _myApp.getPOI(index));
								_myApp.addMarker(marker);
							}
						}); 
						
						newMapPOIKeys.add(_myApp.getPOI(index).id);
						count++;
						_mappedPoiCounter++;
						_myApp.getPOI(i).isMarker = true;
					} catch (Exception e) {
						doToastShortOnUiThread("Failed adding point " +_myApp.getPOI(i).name);
					}
				}
			}
			i++;
		}
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Log.d(TAG, "DISMISS");
				_mapPOIProgressDialog.dismiss();
			}
		});
		doToastShortOnUiThread(Integer.toString(count) + " new POI's in view...");
	}
	
	/**
	 * Reports the limit and how many markers this pass added. Its Settings button opens Settings,
	 * where the limit can be raised.
	 */
	private void maxOnScreenPOIsDialog(final int count) {
		runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder alertbox = new AlertDialog.Builder(POILoaderLiteMainMapActivity.this);
				alertbox.setMessage("Max number of POI's on screen reached, "+_mappedPoiCounter+
						". Only "+Integer.toString(count)+" POI(s) returned.\n" +
						"Clear the screen or increase the maximum number of allowed POI's on screen in Settings.");
				alertbox.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
					   	settings();
					}
				});
				alertbox.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						
					}
				});
				alertbox.show();
			}
		});
		
	}

	/**
	 * Markers whose POI changed elsewhere sit in _myApp.changedBuffer. Each one is removed and
	 * drawn again from its POI, so its title, snippet and icon show the new values. An open info
	 * window is reopened on the replacement marker. The buffer is emptied afterwards so the next
	 * onResume does not redraw the same markers.
	 */
	public void handleChangedBuffer() {
		Log.d(TAG, Integer.toString(_myApp.changedBuffer.size()));
		if (!_myApp.changedBuffer.isEmpty()) {
			Iterator<Marker> it = _myApp.changedBuffer.iterator();
			while (it.hasNext()) {
				Marker marker = it.next();
				POI poi = _myApp.getPOI(marker);
				if (marker.isInfoWindowShown()) {
					_myApp.removeMarker(marker);
					mapPOI(poi).showInfoWindow();
				} else {
					_myApp.removeMarker(marker);
					mapPOI(poi);
				}
			}
			_myApp.changedBuffer.clear();
		}	
	}
	
	/**
	 * Must run on the UI thread. It draws one POI with its own icon and registers the
	 * marker-to-POI link and the marker list in the application, which later lookups such as
	 * getMarker(poi) rely on.
	 */
	public Marker mapPOI(POI poi) {
		Log.d(TAG, "Lat: " + Double.toString(poi.lat) + "\n" + "Long: " + Double.toString(poi.lng));
		LatLng latlng = new LatLng(poi.lat, poi.lng);
		Marker marker = _googleMap.addMarker(new MarkerOptions()
	    .position(latlng)
	    .title(poi.name)
	    .snippet(poi.snippet.replace("<br>"," | "))
	    .icon(getMarkerIcon(poi.icon)));
		Log.d(TAG, poi.icon);
		_myApp.putMappedPOI(marker, poi);
		_myApp.addMarker(marker);
		return marker;
	}

    /**
     * Each of these setters works only after checkReady passes. The UiSettings-based ones also
     * need setUpMap to have stored _mUiSettings.
     */
    public void setZoomButtonsEnabled() {
    	if (checkReady()) {
    		_mUiSettings.setZoomControlsEnabled(true);
    	}
    }
    
    public void setCompassEnabled() {
    	if (checkReady()) {
    		_mUiSettings.setCompassEnabled(true);
    	}
    }
    
    public void setMyLocationButtonEnabled() {
    	if (checkReady()) {
    		_mUiSettings.setMyLocationButtonEnabled(true);
    	}
    }
    
    public void setMyLocationLayerEnabled() {
    	if (checkReady()) {
    		_googleMap.setMyLocationEnabled(true);
    	}
    }
    
    public void setScrollGesturesEnabled() {
    	if (checkReady()) {
    		_mUiSettings.setScrollGesturesEnabled(true);
    	}
    }
    
    public void setZoomGesturesEnabled () {
    	if (checkReady()) {
    		_mUiSettings.setZoomGesturesEnabled(true);
    	}
    }
    
    public void setTiltGesturesEnabled() {
    	if (checkReady()) {
    		_mUiSettings.setTiltGesturesEnabled(true);
    	}
    }
    
    public void setRotateGesturesEnabled() {
    	if (checkReady()) {
    		_mUiSettings.setRotateGesturesEnabled(true);
    	}
    }
    
    // Settings activity call
	public void settingsButton(MenuItem mi) {
		settings();
	}
	
	/**
	 * Preference changes made in Settings take effect because onResume reads the preferences
	 * again.
	 */
	public void settings() {
		Intent launchsettings = new Intent(this, Settings.class);
		startActivity(launchsettings);
	}
	
	public void listOfFilesButton(MenuItem mi) {
		listOfFiles();
	}
	
	public void listOfFiles() {
		Intent listOfFiles = new Intent(this, ListOfFiles.class);
		// CLEAR_TOP reuses an existing files list instead of stacking another one on top of it.
		listOfFiles.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(listOfFiles);
	}
	
	/**
	 * Asks for the name of the imported file, pre-filled with the source name without its
	 * extension. Dialogs do not block, so the returned value is always that pre-filled text. OK
	 * checks the database. A duplicate name reopens this dialog with a warning text and icon; a
	 * new name opens the icon dialog. A bodyText of "default" keeps the layout's own text.
	 */
	public String getNewFileNameAlertDialog (final String filePath, final String fileName, final String fileNameNoExtension, String bodyText) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Import file Name");
		builder.setIcon(R.drawable.ic_launcher);
		View view = LayoutInflater.from(this).inflate(R.layout.new_file_dialog, null);
		final EditText textBox = (EditText)view.findViewById(R.id.new_file_name);
		TextView bodyTextView = (TextView)view.findViewById(R.id.newFileDialgTextView);
		if (!bodyText.equals("default")){
			bodyTextView.setText(bodyText);
			builder.setIcon(R.drawable.ic_warning);
		}
		textBox.setText(fileNameNoExtension);
		// This reads the box before the user has typed anything, so it always equals
		// fileNameNoExtension.
		String newTableName = textBox.getText().toString();
		builder.setView(view)
	             .setPositiveButton("OK", new DialogInterface.OnClickListener() {
	                 public void onClick(DialogInterface dialog, int id) {
	                	 // The chosen name is stored in the field, because
	                	 // setDefaultImportIconDialog reads it when it starts the import.
	                	 _newPOIFileName = textBox.getText().toString();
	                	 Log.d(TAG, "this._newTableName: " + _newPOIFileName + " Table Name");
	                	 if (DbHelper.isFileExists(POILoaderLiteMainMapActivity.this, textBox.getText().toString())) {
	                		String bodyText = "A file with the name " + _newPOIFileName + " already exists please select a new name:";
	                		Log.d(TAG, "Table Name Exists: " + Boolean.toString(DbHelper.isFileExists(POILoaderLiteMainMapActivity.this, _newPOIFileName)));
	                		_newPOIFileName = getNewFileNameAlertDialog(filePath, fileName, _newPOIFileName, bodyText);
		             		dialog.cancel();
	                	 } else {
	                		 setDefaultImportIconDialog(filePath, fileName);
	                	 }
	                 }
	             })
	             .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	                 public void onClick(DialogInterface dialog, int id) {
	                	 dialog.cancel();
	                 }
	             });      
	      builder.show();
	      return newTableName;
	}
	
	/*
	 * Custom Adapter required to show icon and text in default pin spinner dialog.
	 */
	public class MyCustomAdapter extends ArrayAdapter<String> {

	    /**
	     * Spinner adapter over pin names whose rows show both a label and a pin drawable.
	     */
	    public MyCustomAdapter(Context context, int textViewResourceId, String[] objects) {
	        super(context, textViewResourceId, objects);
	    }

	    @Override
	    public View getDropDownView(int position, View convertView, ViewGroup parent) {
	        return getCustomView(position, convertView, parent);
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        return getCustomView(position, convertView, parent);
	    }

	    /**
	     * Inflates a new row each call. Label text and drawable come from _pins.shownNames and
	     * _pins.shownNameIndextoDrawable at the same position, while the selected value comes from
	     * the adapter's own array. The three lists must therefore stay aligned by index.
	     */
	    public View getCustomView(int position, View convertView, ViewGroup parent) {
	        super.getView(position, convertView, parent);
	        
	        View row = getLayoutInflater().inflate(R.layout.spinner_pin_row_layout, parent, false);

		    TextView label = (TextView) row.findViewById(R.id.pin_name);
		    if ( label != null ) {
		    	label.setText(_pins.shownNames.get(position));
				Log.d(TAG, _pins.shownNames.get(position));
		    }
	        label.setCompoundDrawablesWithIntrinsicBounds(
		    		_pins.shownNameIndextoDrawable.get(position), null, null, null);
	        
	        return row;
	    }
	}
	
	/**
	 * Last step before import. The spinner starts at the user's default pin, and "Import File"
	 * passes the selected pin name as the default icon for the imported rows.
	 */
	public void setDefaultImportIconDialog(final String filePath, final String fileName) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Default Icon");
		builder.setIcon(R.drawable.ic_launcher);
		View view = LayoutInflater.from(this).inflate(R.layout.default_import_icon_dialog, null);
		final Spinner spinner = (Spinner) view.findViewById(R.id.defaultImportIconSpinner);
		spinner.setAdapter(new MyCustomAdapter(POILoaderLiteMainMapActivity.this, R.layout.spinner_pin_row_layout, _pins.pinNamesArray));
		spinner.setSelection(_pins.shownNames.indexOf(_userDefaultMarker));
		builder.setView(view)
	             .setPositiveButton("Import File", new DialogInterface.OnClickListener() {
	                 public void onClick(DialogInterface dialog, int id) {
		        		String icon = spinner.getSelectedItem().toString();
		        		try {
							importNewFileToDB(filePath, fileName, _newPOIFileName, icon); 
						} catch (Exception e) {
							// When the import cannot even start, the message includes the
							// external-storage state if storage is not mounted.
							String sdcard = Environment.getExternalStorageState();
							if (!Environment.MEDIA_MOUNTED.equals(sdcard)) {
								doToastLong("File "+fileName+" NOT was successfully imported." +
										"\n\nsdcard status: "+sdcard);
							} else {
								doToastLong("File "+fileName+" NOT was successfully imported.");
							}
			        	}
	                 }
	             });
	      builder.show();
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
		// Saves the camera as microdegrees. For example, latitude 47.6062 is stored as 47606200
		// and divided by 1e6 again in onCreate. Only a file that is actually current replaces the
		// saved file name.
		if ( checkGooglePlayServicesAvailability() && _googleMap != null ) {
			SharedPreferences.Editor prefsEditor = _sharedPreferences.edit();
    		prefsEditor.putString(_MAP_LAYER_PREFERENCE, _mapLayer);
    		prefsEditor.putLong(_SAVED_MAP_LAT, (long)(_googleMap.getCameraPosition().target.latitude*1e6));
    		prefsEditor.putLong(_SAVED_MAP_LNG, (long)(_googleMap.getCameraPosition().target.longitude*1e6));
    		prefsEditor.putFloat(_SAVED_MAP_ZOOM, _googleMap.getCameraPosition().zoom);
    		if (_myApp.currentFileName != null) {
    			prefsEditor.putString(_PREVIOUS_FILE, _myApp.currentFileName);
    			Log.d(TAG, _myApp.currentFileName);
    		}
    		Log.d(TAG, Boolean.toString(prefsEditor.commit()));
		}
	}
	 
	@Override
	protected void onResume() {
		Log.d(TAG, "POILoaderMainMap onResume called.");
		super.onResume();
		// onResume runs after onCreate too, so everything here also runs on a fresh start.
		_onCreateCalled = false;
		if ( checkGooglePlayServicesAvailability() ) {
			setUpMapIfNeeded();
			if (_clearMapForNewFile) {
				clearMap();
			}
			if (_myApp == null) {
				_myApp = ((MyApplication)getApplicationContext());
			}
			// Preferences are read again here because Settings may have changed the limits, layer,
			// traffic flag or default pin.
			_sharedPreferences = getSharedPreferences(SHARED_PREFERENCES, MODE_PRIVATE);
			_maxPOIOnScreen = _sharedPreferences.getInt(_On_Screen_Key_PROGRESS, 100);
			_maxPOIReturned = _sharedPreferences.getInt(_Returned_Key_PROGRESS, 50);
			_mapLayer = _sharedPreferences.getString(_MAP_LAYER_PREFERENCE,
					getString(R.string.normal).toLowerCase(locale));
			setMapLayerSpinnerFromPreferences(_mapLayer);
			_trafficChecked = _sharedPreferences.getBoolean(_TRAFFIC_PREFERENCE, false);
			_userDefaultMarker = _sharedPreferences.getString(DEFAULT_MARKER_PREFERENCE, "Pin Red");
			if (_googleMap != null) {
				_googleMap.setTrafficEnabled(_trafficChecked);
			}
			if (_myApp.currentFileName != null
					||
					!_previousFile.equals(NO_FILE_PREVIOUSLY_SELECTED)) {
				// Same restore rule as setFile, except the map is cleared in both outcomes.
				if (_myApp.currentFileName == null
					&&
					!_previousFile.equals(NO_FILE_PREVIOUSLY_SELECTED)){
					DbHelper dbHelper = new DbHelper(this, _previousFile, "Main.onCreate()", null);
					if (dbHelper.isFileExists()) {
						Log.d(TAG, "isFileExists: " + Boolean.toString(dbHelper.isFileExists()));
						_myApp.currentFileName = _previousFile;
						clearMap();
					} else {
						Log.d(TAG, "isFileExists: " + Boolean.toString(dbHelper.isFileExists()));
						clearMap();
					}
					dbHelper.close();
				}
			}
		}
		// The menu is rebuilt because the current file or the add mode may have changed while the
		// activity was paused.
		invalidateOptionsMenu();
		handleChangedBuffer();
	}
	
	
    /*
	 * Handles shared CSV files, shared text, map-POI requests and new-file requests.
	 */
	@Override
	public void onNewIntent(Intent intent) {
		Log.d(TAG, "POILoaderMainMap onNewIntent called.");
		super.onNewIntent(intent);
		setIntent(intent);
		 
		String tableName;
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			boolean callreadPOIFile = bundle.getBoolean("callreadPOIFile");
			if (callreadPOIFile) {
				tableName = bundle.getString("tableName");
			}
		}
		
		String action = intent.getAction();
		// A null action becomes the string "null", so the equals calls below cannot throw.
		action = action == null ? "null" : action; 
		String type = intent.getType();//here we get our data type.
		String mapPoiIntent = getString(R.string.intentMapPOI);
		String newFileIntent = getString(R.string.intentNewFile);
		
		Log.d(TAG, "Intent action: " + action);
		// A SEND, or a VIEW with a MIME type, is treated as shared data. CSV types go to
		// handleSendCSV for either action, plain text only for SEND, and any other type gets the
		// error alert.
		if (Intent.ACTION_SEND.equals(action) || 
				(Intent.ACTION_VIEW.equals(action) && type != null)) {
			
			 if ("text/csv".equals(type) || "text/comma-separated-values".equals(type)){  
				 handleSendCSV(intent);   
			 }    
			 /* 
			  * This would handle if only shared text is sent.
			  */ 
			else if ("text/plain".equals(type) && Intent.ACTION_SEND.equals(action)) {
					handlePlainText(intent);
			} else {			 
				 doAlertDialog("Error.", "Most likely wrong file format. The only file format accepted it csv.");
				 getIntent().setAction("");
			 }	 
		} else if ( action.equals(mapPoiIntent) ) {
			
			// Extras use keys from string resources. A missing id falls back to -1, and a missing
			// latitude or longitude falls back to 0.
			long id = intent.getLongExtra(getString(R.string.poi_id), -1);
			String poiName = intent.getStringExtra(getString(R.string.poi_name));
			String poiSnippet = intent.getStringExtra(getString(R.string.poi_info));
			double lat = intent.getDoubleExtra(getString(R.string.poi_lat), 0);
			double lng = intent.getDoubleExtra(getString(R.string.poi_lng), 0);
			String icon = intent.getStringExtra(getString((R.string.poi_marker_name)));
			boolean isMarker = intent.getBooleanExtra(getString(R.string.poi_is_marker), false);
			
			POI poi = new POI(id, poiName, poiSnippet, lat, lng, icon, isMarker);
			Log.d(TAG, "POI ID: " + id);
			// getPOI(id) returns every in-memory POI with that id. Only exactly one match is
			// handled; none or duplicates return without doing anything.
			if(_myApp.containsPOI(id)) {
				ArrayList<POI> arrayList = _myApp.getPOI(id);
				Log.d(TAG, "ArrayList Size: " + arrayList.size());
				if (arrayList.isEmpty() || arrayList.size() >= 2) {
					return;
				} else {
					poi = arrayList.get(0);
					// A POI left without a marker at the on-screen limit is mapped first.
					if (_myApp.getMarker(poi) == null) {
						mapPOI(poi);
						DbHelper.markPOIAsMapped(this, _myApp, poi.id);
						poi.isMarker = true;
					}
					CameraPosition cameraPosition = new CameraPosition.Builder()
				    .target(_myApp.getMarker(poi).getPosition())
				    .zoom(15)
				    .build();
				    _googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
				    _myApp.getMarker(poi).showInfoWindow();
					// A 75 m circle with a red 3 px outline marks the POI. Z-index 3 draws it
					// above shapes with lower indexes.
					Circle circle = _googleMap.addCircle(new CircleOptions()
						     .center(_myApp.getMarker(poi).getPosition())
						     .radius(75)
						     .strokeColor(Color.RED)
						     .strokeWidth(3)
						     .fillColor(0x7f0000ff));
							circle.setZIndex(3);
				}
			} else {
				// -1 is the default used for a missing id extra, so it shows an error instead of
				// adding a bogus POI.
				if (poi.id == -1) {
					doToastLong("Error get poi info.");
					getIntent().setAction("");
					return;
				} else {
					// Adds the POI to memory, draws its marker, moves the camera to it at zoom 15
					// and flags the row as mapped.
					_myApp.addPOI(poi);
					
					int index = _myApp.getPOIIndex(poi);
				    LatLng latlng = new LatLng(_myApp.getPOI(index).lat, _myApp.getPOI(index).lng);
					Marker marker = _googleMap.addMarker(new MarkerOptions()
				    .position(latlng)
				    .title(_myApp.getPOI(index).name)
				    .snippet(_myApp.getPOI(index).snippet.replace("<br>"," | "))
				    .icon(getMarkerIcon(_myApp.getPOI(index).icon)));
				    Log.d(TAG, _myApp.getPOI(index).icon);
				    _myApp.putMappedPOI(marker, _myApp.getPOI(index));
				    _myApp.addMarker(marker);
				    CameraPosition cameraPosition = new CameraPosition.Builder()
				    .target(_myApp.getMarker(poi).getPosition())
				    .zoom(15)
				    .build();
				    _googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
				    marker.showInfoWindow();
				    DbHelper.markPOIAsMapped(this, _myApp, poi.id);
				    poi.isMarker = true;
				   
				   getIntent().setAction("");
				   /*
				    * Add Circle to Map to indicate new POI
				    */
				    Circle circle = _googleMap.addCircle(new CircleOptions()
				     .center(_myApp.getMarker(poi).getPosition())
				     .radius(75)
				     .strokeColor(Color.RED)
				     .strokeWidth(3)
				     .fillColor(0x7f0000ff));
				    circle.setZIndex(3);
				}
			}
		} else if (action.equals(newFileIntent)) {
			// A new-file request only clears the map and memory so that the next search loads from
			// the newly chosen file.
			Log.d(TAG, "Got new file intent.");
			getIntent().setAction("");
			clearMap();
		}
	}
    
    /**
     * Import data from Google Maps Android App
     * Format:
     * Title
     * 
     * url
     * 
     * @param intent
     */
	private void handlePlainText(final Intent intent) {
		try {
			// Without an active file there is nowhere to save the point, so the action is cleared
			// and the method returns.
			if (_myApp.currentFileName == null) {
				doAlertDialog("No File.", "No file selected/active to save the shared POI. Please select a file in the files list and then try again.");
				getIntent().setAction("");
				return;
			}
		} catch (Exception e2) {
			e2.printStackTrace();
			getIntent().setAction("");
		}
		
		if (intent.getStringExtra(Intent.EXTRA_TEXT)!=null){
			Thread handlePlainTextThread = new Thread() {
				public void run() {
					String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
					
					int index = sharedText.indexOf("\n");
					if (index < 0) {
						doAlertDialogOnUiThread("Message Received.", sharedText);
						doAlertDialogOnUiThread("Parsing Error.", "Error parsing message received.\n" +
								"Expecting this format from Google Maps App:\n\n" +
								"Title\n\n"+
								"url\n\n" +
								"Click Ok to see message received.");
						getIntent().setAction("");
						return;
					}
					
					Log.d(TAG, "Index: "+index);
					final String title = sharedText.substring(0, index);
					sharedText = sharedText.replace("http://", "http:");
					Log.d(TAG, "shared text: " + sharedText);
					sharedText = sharedText.replace("\n", " ").replace("\r", "");
					sharedText = Uri.encode(sharedText);
					Log.d(TAG, "shared text: " + sharedText);
					String url = _sharedPreferences.getString("share_service_url", "http://gmapsshare.example/gmapslatlongservice/index.php?text=");
					url = url + sharedText;
					Log.d(TAG, "URL: "+url);
					
					URI gmapsSharedURI;
					
					HttpParams httpParameters = new BasicHttpParams();
					// Set the timeout in milliseconds until a connection is established.
					int timeoutConnection = 5000;
					HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
					// Set the default socket timeout (SO_TIMEOUT) 
					// in milliseconds which is the timeout for waiting for data.
					int timeoutSocket = 7000;
					HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
					
					DefaultHttpClient http = new DefaultHttpClient(httpParameters);
					HttpGet httpMethod = new HttpGet();
					try {
						gmapsSharedURI = new URI(url);
						httpMethod.setURI(gmapsSharedURI);
						
						try {
							HttpResponse response = http.execute(httpMethod);
					        int responsRecieved = response.getStatusLine().getStatusCode();
					        Log.d(TAG, "Response: " + responsRecieved);
					        // Only status 200 is acted on; any other status ends without a message
					        // to the user.
					        switch(responsRecieved) {
					            case 200: {
									HttpEntity entity = response.getEntity();
									if(entity!=null) {
										String serviceResponse = EntityUtils.toString(entity);
										Log.d(TAG, "Web Service Response: "+ serviceResponse);
										// Expected reply shape: "latlng:{lat:47.6,lng:-122.3}".
										// Splitting on the comma gives "latlng:{lat:47.6" and
										// "lng:-122.3}", and removing the prefixes and brace
										// leaves 47.6 and -122.3. Any other number of parts counts
										// as a parsing error.
										String[] words = serviceResponse.split(",");
										if (words.length == 2) {
											String lattitude = words[0];
											String longitude = words[1];
											lattitude = lattitude.replace("latlng:{lat:", "");
											longitude = longitude.replace("}", "");
											longitude = longitude.replace("lng:", "");
											Log.d(TAG, "lat: "+lattitude);
											Log.d(TAG, "lat: "+longitude);
											final double lat = Double.parseDouble(lattitude);
											final double lng = Double.parseDouble(longitude);
											runOnUiThread(new Runnable() {
												
												@Override
												public void run() {
													LatLng latlng = new LatLng(lat, lng);
													Marker marker = _googleMap.addMarker(new MarkerOptions()
												    .position(latlng)
												    .title(title)
												    .snippet(getString(R.string.share_from_gmaps))
												    .icon(getMarkerIcon(_userDefaultMarker)));
													DbHelper.saveNewPoiToDb(POILoaderLiteMainMapActivity.this, _myApp, _myApp.createNewPOIFromMarker(marker, _userDefaultMarker), marker);
													// Animate the camera to the new marker with a zoom of 15.
													CameraPosition cameraPosition = new CameraPosition.Builder()
												    .target(marker.getPosition())
												    .zoom(15)
												    .build();
													_googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
												    marker.showInfoWindow();
												}
											});
										} else {
											doAlertDialogOnUiThread("Parsing Error.", "Error parsing message received...");
											getIntent().setAction("");
											return;
										}
								     } else {
										doAlertDialogOnUiThread("Parsing Error.", "Error parsing message received...");
										getIntent().setAction("");
								     }
							     } break;
							}
						} catch (ClientProtocolException e) {
							Log.e(TAG, "HTTP Error", e);
							doAlertDialogOnUiThread("Network Error.", "Error getting results from gmaps POI share web service.\nPlease try again.");
							getIntent().setAction("");
							return;
						} catch (IOException e) {
							Log.e(TAG, "Connection Error", e);
							doAlertDialogOnUiThread("Network Connection Error.", "Error using POI share web service.\nDo you have a network connection?");
							getIntent().setAction("");
							return;
						} catch (NumberFormatException e) {
							doAlertDialogOnUiThread("Parsing Error.", "Error parsing message received...");
							return;
						} finally {
							// The connection manager is shut down and the action cleared on every
							// exit from the request, including the early returns.
							http.getConnectionManager().shutdown();
							getIntent().setAction("");
						}
					} catch (URISyntaxException e1) {
						e1.printStackTrace();
						getIntent().setAction("");
						return;
					}
				}
			};
			handlePlainTextThread.start();
		}
	}

	/**
	 * Asks the content provider for the display name of the shared item. It returns null when the
	 * provider has no DISPLAY_NAME column. The cursor is expected to be non-null.
	 */
	public String getContentName(ContentResolver resolver, Uri uri){
	    Cursor cursor = resolver.query(uri, null, null, null, null);
	    cursor.moveToFirst();
	    int nameIndex = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
	    if (nameIndex >= 0){
	        String name = cursor.getString(nameIndex);
	        cursor.close();
	        return name;
	    }else{
	        cursor.close();
	        return null;
	    }
	}
	
	public String getFileAndReturnPath(Intent intent, ContentResolver resolver, Uri uri,
			String fileName) {
		String sourceFilePath = null;
		if (intent.getScheme().compareTo("content") == 0) {
			InputStream attachment;
			try {
				attachment = getContentResolver().openInputStream(getIntent().getData());
				if (attachment != null) {
					String tempDirectory = getFilesDir().getPath();
					String tempFile = tempDirectory + File.separator + fileName;
					String baseCanonical = new File(tempDirectory).getCanonicalPath();
					// The canonical-path check rejects names such as "../x.csv" whose resolved
					// path falls outside the files directory.
					if (!new File(tempFile).getCanonicalPath().startsWith(baseCanonical + File.separator)) {
						Log.e("onCreate", "Cannot access mail attachment");
						attachment.close();
						return sourceFilePath;
					}
					FileOutputStream tmp;
					tmp = new FileOutputStream(tempFile);
					byte[] buffer = new byte[1024];
					int bytesRead;
					try {
						// Copies in 1 KB chunks until read returns -1 at end of stream. Both
						// streams are closed in finally even when a write fails.
						while ((bytesRead = attachment.read(buffer)) > 0) {
							  tmp.write(buffer, 0, bytesRead);
						}
					} finally {
						tmp.close();
						attachment.close();
					}
					File file = new File(tempFile);
					if (file.exists()) {
						sourceFilePath = tempDirectory;
					}
					return sourceFilePath;
				} else {
					Log.e("onCreate", "Cannot access mail attachment");
					return sourceFilePath;
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sourceFilePath;
	}
	
	/**
	 * Starts the import flow for a shared CSV. The action is cleared first so the share is not
	 * processed twice. A URI whose last segment ends in ".csv" is used in place. Anything else is
	 * treated as provider content, copied into app storage by getFileAndReturnPath, and then
	 * passed on as directory plus name.
	 */
	private void handleSendCSV(final Intent intent) {
		getIntent().setAction("");
		String message;
		String sourceFilePath;
		String fileName;
		try {
			 fileName = intent.getData().getLastPathSegment();
			 sourceFilePath = intent.getData().getPath();
			 Log.d(TAG, "fileName: "+fileName);
			 Log.d(TAG, "sourceFilePath: "+sourceFilePath);
			 if (fileName != null && fileName.endsWith(".csv")) {
			    doToastLong(fileName);
				doToastLong(sourceFilePath);
				// Dropping the last four characters removes ".csv", so "parks.csv" pre-fills the
				// name dialog with "parks".
				String fileNameNoExtension = fileName.substring(0, fileName.length()-4),
						bodyText = "default";
				_newPOIFileName = getNewFileNameAlertDialog(
						sourceFilePath, 
						fileName, 
						fileNameNoExtension, 
						bodyText);
			 } else { // Probably a mail attachment
				 Uri uri = getIntent().getData();
				 fileName = getContentName(getContentResolver(), uri);
				 sourceFilePath = getFileAndReturnPath(intent, getContentResolver(), uri, fileName);
				 if (sourceFilePath != null) {
					 Log.d(TAG, "not gmail fileName: " + fileName);
					 Log.d(TAG, "not gmail sourceFilePath: " + sourceFilePath);
					 doToastLong(fileName);
					 // The same four characters are cut from the provider's display name, which is
					 // assumed to end in a four-character extension.
					 String fileNameNoExtension = fileName.substring(0, fileName.length()-4),
							bodyText = "default";
					_newPOIFileName = getNewFileNameAlertDialog(
							sourceFilePath+File.separator+fileName,
							fileName,
							fileNameNoExtension,
							bodyText);
				 } else {
					 message = "Could not get access mail attachment.";
					 AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
					 alertDialog.setMessage(message);
					 alertDialog.setIcon(R.drawable.ic_launcher);
					 alertDialog.setTitle("Error opening file...");
					 alertDialog.setNeutralButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface arg0, int arg1) {

								}
							});
					alertDialog.show();
				 }
			 }
		} catch (Exception e2) {
			// The error text depends on whether the sending app attached any data at all.
			if (intent.getData() == null) {
				message = "No data was sent from the application that sent the intent.";
				message = new StringBuilder(message).append("\n\nIf you are trying to open a file and import it into POI Loader ")
				.append("the best method is to ").append("open the file from the internal or external SD card using a file manager.")
				.append("\n\nIf you are opening a file from DropBox do not use the export function. Simply tap the file to open it.").toString();
			} else {
				message = "There was an error parsing the file path shared from the application that sent the intent.";
				message = new StringBuilder(message)
					.append("\n\nIf you are trying to open a file and import it into POI Loader ")
					.append("the best methods are to ")
					.append("open file from the internal or external SD card using a file manager like \"ES File Explorer File Manger\" ")
					.append(", send the file to your Gmail address and open it from the Gmail app, ")
					.append("or store the file in Google Drive and open it from the Google Drive app.")
					.append("\n\nPlease email me at support@poiloader.example with step by step instructions on how you are trying to open ")
					.append("files that cause this error message so that I can attempt to fix the issue in a future version.")
					.toString();
			}
			
			 AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			 alertDialog.setMessage(message);
			 alertDialog.setIcon(R.drawable.ic_launcher);
			 alertDialog.setTitle("Error opening file...");
			 alertDialog.setNeutralButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {

						}
					});
			 alertDialog.show();
		}
	}


	// Location Listener Methods
	//------------------------------------------------------------------------------------------------------
	public void onProviderDisabled(String provider) {
		
	}

	public void onProviderEnabled(String provider) {
		
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}
	
	//Location Provider methods
	//------------------------------------------------------------------------------------------------------
    public void noLocationProviderDialog(int dialogCase) {
    	AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
    	switch(dialogCase) {
		    case 1:
		    	alertbox.setMessage("Location Provider Setup failed. Make sure there is atleast one location provider turned on in settings.");
		    	break;
		    case 2:
		    	alertbox.setMessage("There is no location provider enabled. Please go to settings and enable a location provider.");
		    	break;
		    default:
		    	alertbox.setMessage("There is no location provider enabled. Please go to settings and enable a location provider.");
		    	break;
    	}
    	alertbox.setMessage("There is no location provider enabled. Please go to settings and enable a location provider.");
		// The Settings button opens the system location-source settings, where the user can turn
		// on GPS or network location.
		alertbox.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				Intent launch_settings = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivityForResult(launch_settings, 0);
			}
		});
		alertbox.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				
			}
		});
		alertbox.show();
	}
    
	@Override
	public void onInfoWindowClick(Marker m) {
		// Tapping an info window opens the detail screen for that marker's POI.
		startPointInfoActivity(m);
	}


	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		// Maps the dropdown position to a name in _layersArr and applies it. It returns false
		// while the map is not ready, so the selection is not reported as handled.
		if (checkReady()) {
			setLayer(_layersArr[itemPosition]);
			return true;
		} else return false;
		
	}
	
	public void saveToCurrentFileButton(MenuItem mi) {
		
	}
	
	//Quick Toasts
	private void doToastShort(String message){
		Toast toast = Toast
		.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT);
		toast.show();
	}
	
	private void doToastLong(String message){
		Toast toast = Toast
		.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
		toast.show();
	}
	
	/**
	 * The OnUiThread variants let worker threads such as the import, search and share threads show
	 * toasts and dialogs.
	 */
	private void doToastShortOnUiThread(final String message) {
		runOnUiThread(new Runnable() {
			public void run() {
				Toast toast = Toast
				.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT);
				toast.show();
			}
		});
	}

	private void doToastLongOnUiThread(final String message) {
		runOnUiThread(new Runnable() {
			public void run() {
				Toast toast = Toast
				.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
				toast.show();
			}
		});
	}
	
	private void doAlertDialog(String title, String Message) {
		AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
		alertbox.setIcon(R.drawable.ic_launcher);
		alertbox.setTitle(title);
		alertbox.setMessage(Message);
		alertbox.setNeutralButton("Ok",
									 new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface arg0, int arg1) {
										}
										});
		alertbox.show();
	}

	private void doAlertDialogOnUiThread(final String title, final String Message) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				AlertDialog.Builder alertbox = new AlertDialog.Builder(POILoaderLiteMainMapActivity.this);
				alertbox.setIcon(R.drawable.ic_launcher);
				alertbox.setTitle(title);
				alertbox.setMessage(Message);
				alertbox.setNeutralButton("Ok",
											 new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface arg0, int arg1) {
												}
												});
				alertbox.show();
			}
		});
	}
	 
	@Override
	public void finish() {
		Log.d(TAG, "POI Loader Main Activity finish() called.");
		super.finish();
	}
	
	@Override
	public void onStop() {
		Log.d(TAG, "POI Loader Main Activity onStop() called.");
		// Saves the same values as onPause, so the camera and the current file are stored again
		// when the screen is stopped.
		if ( checkGooglePlayServicesAvailability() && _googleMap != null ) {
			SharedPreferences.Editor prefsEditor = _sharedPreferences.edit();
    		prefsEditor.putString(_MAP_LAYER_PREFERENCE, _mapLayer);
    		prefsEditor.putLong(_SAVED_MAP_LAT, (long)(_googleMap.getCameraPosition().target.latitude*1e6));
    		prefsEditor.putLong(_SAVED_MAP_LNG, (long)(_googleMap.getCameraPosition().target.longitude*1e6));
    		prefsEditor.putFloat(_SAVED_MAP_ZOOM, _googleMap.getCameraPosition().zoom);
    		if (_myApp.currentFileName != null) {
    			prefsEditor.putString(_PREVIOUS_FILE, _myApp.currentFileName);
    			Log.d(TAG, _myApp.currentFileName);
    		}
    		Log.d(TAG, Boolean.toString(prefsEditor.commit()));
		}
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
		// The in-memory POIs belong to this activity's map, so they are dropped when the activity
		// is destroyed with a file active.
		if (_myApp.currentFileName != null ){
			DbHelper.clearAllPoisFromMemory(getApplicationContext(), _myApp);
		} 
		Log.d(TAG, "POI Loader Main Activity onDestroy() called.");
		super.onDestroy();
	}
}

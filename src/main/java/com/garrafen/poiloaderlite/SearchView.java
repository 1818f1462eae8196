/*
 * Lists points of interest from the app database and filters them as the user types in an
 * action-bar search box. onCreate asks DbHelper for the record count, loads every POI only when
 * that count is under MAX_RESULTS, and then hands the list to a ListViewAdapter. The
 * list-navigation spinner picks the search type, which is stored in _searchType. The text watcher
 * passes the lowercased query and that type to adapter.filter. showSearchResultsCount replaces the
 * count label, and the home button returns to the main map activity.
 */
package com.garrafen.poiloaderlite;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.garrafen.poiloaderlite.model.DbHelper;
import com.garrafen.poiloaderlite.model.POI;

import java.util.ArrayList;
import java.util.Locale;

public class SearchView extends SherlockActivity implements ActionBar.OnNavigationListener {

	private static final String TAG = SearchView.class.getSimpleName();
	private ListViewAdapter adapter;
	private AdView _adView;
	private MyApplication _myApp;
	private ArrayAdapter<CharSequence> _list;
	private int _searchType;
	private EditText _editsearch;
	private ListView list;
	private ArrayList<POI> _poiArrayList = new ArrayList<POI>();
	private int _count = 0;
	/**
	 * Load limit: with 11999 records every POI is loaded into the list. With 12000 or more the
	 * list starts empty and a warning dialog appears instead.
	 */
	private static final int MAX_RESULTS = 12000;
	private TextView _resultsCountTextView;
	private String[] _searchTypeArr;
	private ActionBar _actionBar;
	private MenuItem _menuSearch;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_myApp = (MyApplication) getApplicationContext();
		setContentView(R.layout.searchview_listview);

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

		// Get ActionBar ready
		getSupportActionBar().setBackgroundDrawable(
				getResources().getDrawable(R.drawable.ab_bg_gray));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.search_by);

		_resultsCountTextView = (TextView) findViewById(R.id.resultsTextView);

		// Spinner section
		_searchTypeArr = getResources().getStringArray(R.array.search_type_array);
		// Index 0 matches the first entry of search_type_array, which the list-navigation spinner
		// shows at start.
		_searchType = 0;
		_list = ArrayAdapter.createFromResource(this, R.array.search_type_array,
				R.layout.sherlock_spinner_item);
		_list.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
		_actionBar = getSupportActionBar();
		_actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		// Selecting a spinner entry calls onNavigationItemSelected on this activity.
		_actionBar.setListNavigationCallbacks(_list, this);
		list = (ListView) findViewById(R.id.searchListView);
		int recordCount;
		try {
			recordCount = DbHelper.getFileRecordCount(this, _myApp,
					"SearchView.onCreate");
		} catch (Exception e) {
			Log.d(TAG, "Get file record count exception: " + e.toString());
			// If the count cannot be read, it is treated as the limit, so the warning path runs
			// and nothing is loaded.
			recordCount = MAX_RESULTS;
		}

		if (recordCount < MAX_RESULTS) {
			_poiArrayList = DbHelper.getAllPOIs(this, _myApp,
					"SearchView.onCreate2");
		} else {
			// to many records
			AlertDialog.Builder alertbox = new AlertDialog.Builder(this);

			alertbox.setIcon(R.drawable.ic_warning);
			alertbox.setTitle("To many records!");

			alertbox
					.setMessage("There are to many records, "
							+ recordCount
							+ ", to show in this list.\n Start searching for a POI by it's name to narrow the results.");

			alertbox.setNeutralButton("OK",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							// The dialog only informs; the OK button just closes it.
							return;
						}
					});

			alertbox.show();
		}

		// The adapter receives the real record count and the limit even when the list passed in is
		// empty.
		adapter = new ListViewAdapter(this, _poiArrayList, recordCount,
				_myApp, this, MAX_RESULTS);

		list.setAdapter(adapter);

		// Same bound as the load check: a list left empty shows "Record count: 0".
		if (recordCount < MAX_RESULTS) {
			_resultsCountTextView.setText("Record count: " + recordCount);
		} else {
			_resultsCountTextView.setText("Record count: 0");
		}
	}

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			Intent parentActivityIntent = new Intent(this,
					POILoaderLiteMainMapActivity.class);
			// CLEAR_TOP removes any activities above an existing main map instance in the task,
			// and finish() drops this screen as well.
			parentActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(parentActivityIntent);
			finish();

			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			// _menuSearch is assigned only in onCreateOptionsMenu, so this expects the options
			// menu to exist already.
			_menuSearch.expandActionView();
		}

		return super.onKeyUp(keyCode, event);
	}

	public void showSearchResultsCount(int count) {
		_resultsCountTextView.setText("Results count: " + count);

		// _count keeps the last value shown.
		this._count = count;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.layout.search_view_menu, menu);
		// The search item's action view is an EditText, which the watcher reads on every change.
		_editsearch = (EditText) menu.findItem(R.id.menu_search)
				.getActionView();
		_editsearch.addTextChangedListener(textWatcher);
		_menuSearch = menu.findItem(R.id.menu_search);

		_menuSearch.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

			@Override
			public boolean onMenuItemActionCollapse(com.actionbarsherlock.view.MenuItem item) {
				// Clearing the text fires afterTextChanged with an empty query, so the adapter
				// filter runs again with "".
				_editsearch.setText("");
				_editsearch.clearFocus();
				return true;
			}

			@Override
			public boolean onMenuItemActionExpand(com.actionbarsherlock.view.MenuItem item) {
				_editsearch.requestFocus();
				InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				// SHOW_FORCED opens the soft keyboard as soon as the box expands.
				inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
				return true;
			}

		});

		return true;
	}

	/**
	 * Backing for search box in the action bar
	 */
	private TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable s) {
			// The query is read back from _editsearch rather than from s, and is lowercased with
			// the device locale before filtering.
			String text = _editsearch.getText().toString()
					.toLowerCase(Locale.getDefault());
			adapter.filter(text, _searchType);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

	};

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		// The type is only stored here. The current text is not refiltered until it changes again,
		// because afterTextChanged is what reads _searchType.
		_searchType = itemPosition;

		// Returning false leaves the event unconsumed.
		return false;
	}

}

/*
 * Drives the app's screens under Robolectric and checks their views, started intents, dialogs,
 * toasts, database rows and map markers. Most tests begin with start, which sets a CSV as the
 * current file and launches the main screen; it stores mainCtl, main and map, which every later
 * helper reads, so it must run first. Tests open screens through small helpers, each feeding the
 * next: pointInfo fires a marker's info-window click to reach PointInfo, edit taps edit there, and
 * openSearch, search and tapResult drive SearchView and return the intent a tapped row starts.
 * Database checks reread rows through DbHelper each time.
 */
package com.garrafen.poiloaderlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.garrafen.poiloaderlite.model.DbHelper;
import com.garrafen.poiloaderlite.model.POI;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Search, POI, edit, settings, resources and the message screens, each reached from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	/**
	 * Each row is longitude, latitude, name, info and an optional pin name; "18.25,-33.5" shows as
	 * Lat -33.5, Lng 18.25. The three rows match the three markers start waits for. "coffee" is in
	 * one name and one other info text, and "<br>" in the info becomes a newline on screen.
	 */
	private static final String SHOPS = "18.25,-33.5,Coffee Bar,Fresh<br>BEANS,Pin Blue\n"
			+ "-75.5,45.2575,Joe's Books,Open late\n"
			+ "10,10,Tea House,coffee and tea\n";

	/**
	 * Set by start, or by a test's own launch; the helpers below assume they are set.
	 */
	private ActivityController<POILoaderLiteMainMapActivity> mainCtl;
	private POILoaderLiteMainMapActivity main;
	private GoogleMap map;

	/** The current file holds csv; the main screen starts from the launcher, with its POIs in view mapped if asked. */
	private void start(String csv, boolean showPois) throws Exception {
		AppDriver.currentFile("Shops", csv);
		mainCtl = AppDriver.start(AppDriver.launcherIntent());
		main = mainCtl.get();
		map = AppDriver.map(main);
		// The wait is for exactly three markers, so it only ends for files with three mapped POIs.
		if (showPois) {
			AppDriver.tap(main, R.id.findPOI);
			AppDriver.waitFor(() -> map.getMarkers().size() == 3);
		}
	}

	/**
	 * First marker with that exact title, or null; tests use the null to check a marker was
	 * removed.
	 */
	private Marker marker(String title) {
		for (Marker m : map.getMarkers()) {
			if (m.getTitle().equals(title)) {
				return m;
			}
		}
		return null;
	}

	private ActivityController<PointInfo> pointInfo(String title) {
		// Calls the listener the main screen set on the map, as a tap on that marker's info window
		// would, then takes the activity main started; the title must match a marker or the
		// listener gets null.
		map.getOnInfoWindowClickListener().onInfoWindowClick(marker(title));
		return AppDriver.startNext(main);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static POI stored(String name) {
		// Reads all rows from the database on each call, so it sees edits and deletes; null means
		// no row has that name.
		for (POI poi : DbHelper.getAllPOIs(AppDriver.app(), AppDriver.app(), "test")) {
			if (poi.name.equals(name)) {
				return poi;
			}
		}
		return null;
	}

	private SearchView openSearch() {
		AppDriver.tap(main, R.id.search);
		SearchView search = AppDriver.<SearchView>startNext(main).get();
		// The second tap opens the search box on the new screen; search later types into it.
		AppDriver.tap(search, R.id.menu_search);
		return search;
	}

	/** Picks the search type from the action bar list and types the text; returns the list. */
	private static ListView search(SearchView search, int type, String text) {
		// The navigation index picks what is matched: 0 the name, 1 the info, 2 either, as the
		// filter test shows.
		search.getSupportActionBar().setSelectedNavigationItem(type);
		((EditText) search.getWindow().getDecorView().findViewById(R.id.menu_search)).setText(text);
		ListView list = (ListView) search.findViewById(R.id.searchListView);
		// The list gets a size and layout so that it creates row views; tapResult's getChildAt
		// needs them.
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		return list;
	}

	private static Intent tapResult(SearchView search, ListView list, int row) {
		// Row is a position among the laid-out child views; the returned intent is the next one
		// SearchView started.
		list.getChildAt(row).performClick();
		return shadowOf(search).getNextStartedActivity();
	}

	@Test
	public void searchListsTheFileAndShowsATappedResultOnTheMap() throws Exception {
		start(SHOPS, false);
		SearchView search = openSearch();
		// Before any text is typed the label counts every record in the file; after a search it
		// reads "Results count".
		assertEquals("Record count: 3", text(search, R.id.resultsTextView));
		// Type 0 matches names, so "book" finds only Joe's Books.
		ListView list = search(search, 0, "book");

		Intent intent = tapResult(search, list, 0);
		assertEquals(main.getString(R.string.intentMapPOI), intent.getAction());
		assertEquals("Joe's Books", intent.getStringExtra(main.getString(R.string.poi_name)));
		// The result's intent goes back to the running main screen; idle runs the work it posts
		// before the map is checked.
		mainCtl.newIntent(intent);
		AppDriver.idle();
		Marker shown = marker("Joe's Books");
		assertTrue(shown.isInfoWindowShown());
		// 45.2575 is the row's second field, so the map takes it as latitude.
		assertEquals(45.2575, shown.getPosition().latitude, 1e-9);
		assertEquals(shown.getPosition(), map.getCameraPosition().target);
		assertEquals(1, map.getCircles().size());
		assertTrue(stored("Joe's Books").isMarker);
	}

	@Test
	public void searchFiltersByNameInfoOrBothIgnoringCaseAndAnEmptyBoxBringsAllBack() throws Exception {
		start(SHOPS, false);
		SearchView search = openSearch();
		// Matching ignores case: "COFFEE" finds Coffee Bar by name. With info (type 1), "coffee"
		// finds only Tea House; with both (type 2), "Coffee" finds both rows; an empty box lists
		// all three.
		assertEquals(1, search(search, 0, "COFFEE").getAdapter().getCount());
		assertEquals("Results count: 1", text(search, R.id.resultsTextView));
		ListView list = search(search, 1, "coffee");
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Tea House", ((POI) list.getAdapter().getItem(0)).name);
		assertEquals(1, search(search, 1, "beans").getAdapter().getCount());
		assertEquals(2, search(search, 2, "Coffee").getAdapter().getCount());
		assertEquals(3, search(search, 2, "").getAdapter().getCount());
		assertEquals("Results count: 3", text(search, R.id.resultsTextView));
	}

	@Test
	public void aLargeFileWarnsAndIsSearchedThroughTheDatabase() throws Exception {
		StringBuilder csv = new StringBuilder(SHOPS);
		// 3 rows plus 11997 filler rows gives the 12000 the warning names. start still waits for
		// exactly three markers, so the filler rows at longitude 170, latitude 0 must stay off the
		// map.
		for (int i = 0; i < 11997; i++) {
			csv.append("170,0,Row ").append(i).append(",filler\n");
		}
		start(csv.toString(), true);
		SearchView search = openSearch();
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("To many records!", shadowOf(warning).getTitle().toString());
		assertTrue(shadowOf(warning).getMessage().toString().contains("12000"));
		// The list is not loaded for a file this large, so every search below is answered by the
		// database.
		assertEquals("Record count: 0", text(search, R.id.resultsTextView));

		String[] texts = {"COFFEE", "beans", "Coffee", "joe's"};
		int[] types = {0, 1, 2, 0};
		for (int i = 0; i < 4; i++) {
			ListView list = search(search, types[i], texts[i]);
			// Only the third search, "Coffee" over name and info, matches two rows; "joe's" checks
			// that a text with an apostrophe still matches.
			int count = i == 2 ? 2 : 1;
			assertEquals("Results count: " + count, text(search, R.id.resultsTextView));
			assertEquals(count, list.getAdapter().getCount());
			// The POIs are on the map, so each result says so (is_marker).
			assertTrue(tapResult(search, list, 0).getBooleanExtra(main.getString(R.string.poi_is_marker), false));
		}
	}

	@Test
	public void pointInfoShowsThePoiWithDegreeMinutesOrTheErrorText() throws Exception {
		start(SHOPS, true);
		PointInfo info = pointInfo("Coffee Bar").get();
		assertEquals("Coffee Bar", text(info, R.id.title));
		assertEquals("Fresh\nBEANS", text(info, R.id.snippet));
		assertEquals("Lat: -33.5", text(info, R.id.latitude));
		assertEquals("Lng: 18.25", text(info, R.id.longitude));
		// Degree-minutes take the fraction times 60: 0.5 gives 30.0', 0.25 gives 15.0'; negative
		// latitude is S, positive longitude E.
		assertEquals("Lat (dm): S 33\u00B0 30.0'", text(info, R.id.latdm));
		assertEquals("Lng (dm): E 18\u00B0 15.0'", text(info, R.id.lngdm));

		info = pointInfo("Joe's Books").get();
		// 45.2575 gives 0.2575 × 60 = 15.45', N; -75.5 gives W 75° 30.0'.
		assertEquals("Lat (dm): N 45\u00B0 15.45'", text(info, R.id.latdm));
		assertEquals("Lng (dm): W 75\u00B0 30.0'", text(info, R.id.lngdm));

		// Started with no POI in its intent, the screen shows the error title, and an edit screen
		// opened from it finishes at once.
		info = AppDriver.<PointInfo>start(new Intent(main, PointInfo.class)).get();
		assertEquals("Error getting point data", text(info, R.id.title));
		assertTrue(edit(info).isFinishing());
	}

	@Test
	public void pointInfoCopiesLatLngAndNavigatesOrFallsBackToTheStore() throws Exception {
		start(SHOPS, true);
		PointInfo info = pointInfo("Coffee Bar").get();
		AppDriver.tap(info, R.id.copy);
		ClipboardManager clipboard = (ClipboardManager) info.getSystemService(Context.CLIPBOARD_SERVICE);
		// Copy puts "latitude,longitude" on the clipboard, without the name.
		assertEquals("-33.5,18.25", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		AppDriver.tap(info, R.id.nav);
		assertTrue(shadowOf(info).getNextStartedActivity().getDataString()
				.startsWith("geo:-33.5,18.25?q=-33.5,18.25(Coffee Bar)"));
		// Nothing handles geo: now, only the store does.
		Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.apps.maps"));
		ResolveInfo handler = new ResolveInfo();
		handler.activityInfo = new ActivityInfo();
		handler.activityInfo.packageName = "store";
		handler.activityInfo.name = "Store";
		shadowOf(info.getPackageManager()).addResolveInfoForIntent(store, handler);
		// Only the store intent now resolves, and with activity checking on, starting an intent
		// that nothing handles fails, so the geo: intent fails and nav starts the store page for
		// maps instead.
		shadowOf(info.getApplication()).checkActivities(true);
		AppDriver.tap(info, R.id.nav);
		assertEquals(store.getData(), shadowOf(info).getNextStartedActivity().getData());
	}

	@Test
	public void deleteAsksThenRemovesThePoiFromDbCountAndMap() throws Exception {
		start(SHOPS, true);
		PointInfo info = pointInfo("Coffee Bar").get();
		AppDriver.tap(info, R.id.delete);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete POI?", shadowOf(ask).getTitle().toString());
		// Tapping delete alone only asks; the row count stays 3 until the positive button.
		assertEquals(3, DbHelper.getFileRecordCount(main, AppDriver.app(), "test"));

		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppDriver.idle();
		assertNull(stored("Coffee Bar"));
		assertEquals(2, DbHelper.getFileRecordCount(main, AppDriver.app(), "test"));
		assertNull(marker("Coffee Bar"));
		assertEquals(2, map.getMarkers().size());
		// The screen stays open but shows "deleted" and offers no menu items.
		assertEquals("deleted", text(info, R.id.title));
		assertEquals("POI permanently deleted", ShadowToast.getTextOfLatestToast());
		assertTrue(AppDriver.visibleMenuItems(info).isEmpty());
	}

	/**
	 * Taps edit on the given screen and returns the edit screen it started.
	 */
	private PointInfoEdit edit(PointInfo info) {
		AppDriver.tap(info, R.id.edit);
		return AppDriver.<PointInfoEdit>startNext(info).get();
	}

	@Test
	public void editSavesNameInfoAndPinToRowMarkerAndMap() throws Exception {
		start(SHOPS, true);
		ActivityController<PointInfo> infoCtl = pointInfo("Coffee Bar");
		PointInfo info = infoCtl.get();
		PointInfoEdit edit = edit(info);
		assertEquals("Coffee Bar", text(edit, R.id.editTextName));
		Spinner pin = (Spinner) edit.findViewById(R.id.pin_spinner_point_edit);
		// The spinner starts on the row's pin name.
		assertEquals("Pin Blue", pin.getSelectedItem());
		((EditText) edit.findViewById(R.id.editTextName)).setText("Roastery");
		((EditText) edit.findViewById(R.id.editTextInfo)).setText("Fresh\nbeans daily");
		pin.setSelection(AppDriver.app().pins.shownNames.indexOf("Pin Green"));
		AppDriver.tap(edit, R.id.save);

		assertTrue(edit.isFinishing());
		POI row = stored("Roastery");
		// A newline typed in the info is stored as "<br>", the form the file uses.
		assertEquals("Fresh<br>beans daily", row.snippet);
		assertEquals("Pin Green", row.icon);
		assertEquals("Roastery", AppDriver.app().getPOI(0).name);
		// The change waits in changedBuffer until the main screen resumes; that resume empties it
		// and redraws the marker with the new name and pin, keeping three markers.
		assertEquals(1, AppDriver.app().changedBuffer.size());
		// The info screen rereads its POI on resume and shows the new name.
		infoCtl.pause().resume();
		assertEquals("Roastery", text(info, R.id.title));

		mainCtl.pause().resume();
		assertTrue(AppDriver.app().changedBuffer.isEmpty());
		assertEquals(R.drawable.marker_pin_green, marker("Roastery").getIcon().getResourceId());
		assertEquals(3, map.getMarkers().size());
	}

	@Test
	public void editAsksBeforeLeavingWithUnsavedChanges() throws Exception {
		start(SHOPS, true);
		PointInfo info = pointInfo("Coffee Bar").get();
		PointInfoEdit edit = edit(info);
		AppDriver.tap(edit, R.id.save);
		// Save with nothing changed only toasts and keeps the screen open.
		assertEquals("No changes have been made to save.", ShadowToast.getTextOfLatestToast());
		assertFalse(edit.isFinishing());

		((EditText) edit.findViewById(R.id.editTextName)).setText("Roastery");
		shadowOf(edit).clickMenuItem(android.R.id.home);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Save changes?", shadowOf(ask).getTitle().toString());
		// The neutral answer leaves without saving, so no "Roastery" row exists.
		ask.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		AppDriver.idle();
		assertTrue(edit.isFinishing());
		assertNull(stored("Roastery"));

		edit = edit(info);
		((EditText) edit.findViewById(R.id.editTextInfo)).setText("Dark roast");
		edit.onBackPressed();
		// Back with an unsaved change asks the same question; the positive answer saves and
		// closes.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppDriver.idle();
		assertTrue(edit.isFinishing());
		assertEquals("Dark roast", stored("Coffee Bar").snippet);
	}

	@Test
	public void settingsOpensResourcesWithLinksAndUpReturns() throws Exception {
		// Launched with no current file, so the main screen offers settingsNoFIle.
		main = AppDriver.<POILoaderLiteMainMapActivity>start(AppDriver.launcherIntent()).get();
		AppDriver.tap(main, R.id.settingsNoFIle);
		Settings settings = AppDriver.<Settings>startNext(main).get();
		ArrayList<View> button = new ArrayList<View>();
		settings.getWindow().getDecorView().findViewsWithText(button, "Resources", View.FIND_VIEWS_WITH_TEXT);
		button.get(0).performClick();
		Resources resources = AppDriver.<Resources>startNext(settings).get();
		for (int id : new int[] {R.id.poi_loader_link, R.id.poi_factory_link, R.id.gps_data_team_link, R.id.poi_directory_link}) {
			assertEquals(1, ((TextView) resources.findViewById(id)).getUrls().length);
		}
		shadowOf(resources).clickMenuItem(android.R.id.home);
		assertTrue(resources.isFinishing());
		// Up from Resources finishes it and starts Settings; up from Settings starts the main
		// screen.
		assertEquals(Settings.class.getName(), shadowOf(resources).getNextStartedActivity().getComponent().getClassName());
		shadowOf(settings).clickMenuItem(android.R.id.home);
		assertEquals(main.getClass().getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void settingsSavesSeekBarsWhenLetGoAndTrafficAndPinOnPauseForTheMap() throws Exception {
		start(SHOPS, false);
		AppDriver.tap(main, R.id.settings);
		// Main is paused while Settings is open, so its resume later is what applies the saved
		// settings to the map.
		mainCtl.pause();
		ActivityController<Settings> settingsCtl = AppDriver.startNext(main);
		Settings settings = settingsCtl.get();
		SharedPreferences prefs = settings.getSharedPreferences("preference_progress", 0);
		int[] bars = {R.id.seekBarMaxOnScreen, R.id.SeekBarMaxReturn};
		String[] keys = {"on_screen_key_progress", "returned_key_progress"};
		for (int i = 0; i < 2; i++) {
			SeekBar bar = (SeekBar) settings.findViewById(bars[i]);
			touch(bar, MotionEvent.ACTION_DOWN);
			assertFalse(prefs.contains(keys[i]));
			// Progress is written only when the bar is let go: after ACTION_DOWN the key is still
			// absent.
			touch(bar, MotionEvent.ACTION_UP);
			assertEquals(bar.getProgress(), prefs.getInt(keys[i], -1));
		}
		((CheckBox) settings.findViewById(R.id.checkBoxTraffic)).setChecked(true);
		((Spinner) settings.findViewById(R.id.pin_spinner_settings)).setSelection(
				AppDriver.app().pins.shownNames.indexOf("Pin Green"));
		// Traffic and pin are written when Settings pauses, not when changed.
		settingsCtl.pause();
		assertTrue(prefs.getBoolean("traffic_preference", false));

		mainCtl.resume();
		assertTrue(map.isTrafficEnabled());
		AppDriver.tap(main, R.id.add_poi);
		AppDriver.tap(main, R.id.addNewPoiHere);
		List<Marker> markers = new ArrayList<Marker>(map.getMarkers());
		// getMarkers is oldest first, so the last marker is the one just added; it uses the pin
		// chosen in Settings.
		assertEquals(R.drawable.marker_pin_green, markers.get(markers.size() - 1).getIcon().getResourceId());
	}

	private static void touch(View view, int action) {
		long now = SystemClock.uptimeMillis();
		// One event at a third of the width and half the height; down and up are sent as separate
		// calls.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, view.getWidth() / 3f, view.getHeight() / 2f, 0));
	}

	@Test
	public void noSdCardAndNoFilesShowTheirMessage() {
		// Both message screens are started directly, not from the main screen.
		Activity noCard = AppDriver.start(new Intent(AppDriver.app(), NoSDcard.class)).get();
		Activity noFiles = AppDriver.start(new Intent(AppDriver.app(), NoFiles.class)).get();
		assertTrue(message(noCard).startsWith("No SD card was found."));
		assertTrue(message(noFiles).startsWith("No POI files were found."));
	}

	private static String message(Activity a) {
		// Assumes the message is the first child of the layout's root view group.
		ViewGroup root = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
		return ((TextView) root.getChildAt(0)).getText().toString();
	}
}

/*
 * Covers the main map screen. Each test seeds files and POIs through DbHelper and settings under
 * "preference_progress", starts the map from the launcher intent, and drives it with menu taps,
 * camera moves, intents and listener calls. Checks read the map's markers, circles and camera,
 * toasts and dialogs, and which stored POIs carry is_marker. start() fills controller, main and
 * map together, so every helper using main or map needs it first. restart() tears the activity
 * down and clears currentFileName, as a new process would.
 */
package com.garrafen.poiloaderlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import com.garrafen.poiloaderlite.model.DbHelper;
import com.garrafen.poiloaderlite.model.POI;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/**
 * The main map screen's jobs, each from the launcher start, then the rules they rest on. Files
 * and POIs are set up through DbHelper; the jobs run through menu taps, the action bar list,
 * info-window clicks and intents.
 */
@RunWith(RobolectricTestRunner.class)
public class MainMapTest {

	private final MyApplication app = AppDriver.app();
	private ActivityController<POILoaderLiteMainMapActivity> controller;
	private POILoaderLiteMainMapActivity main;
	private GoogleMap map;

	private void start() {
		controller = AppDriver.start(AppDriver.launcherIntent());
		main = controller.get();
		map = AppDriver.map(main);
	}

	/** Pause, stop and destroy, then a new process (no current file) starts the app again. */
	private void restart() {
		// The full pause, stop, destroy order lets the activity save camera, layer and file on the
		// way down before start builds a new one.
		controller.pause().stop().destroy();
		app.currentFileName = null;
		start();
	}

	/** Setup: a new current file holding POIs P0, P1, ... at the given lat, lng pairs. */
	private void file(String name, double... latLng) {
		// currentFileName is set before the POIs are saved because the save is given the
		// application and no file name.
		new DbHelper(app, name, "test", null).createNewFile();
		app.currentFileName = name;
		for (int i = 0; i < latLng.length; i += 2) {
			// Values are read in lat, lng pairs and named by pair: i = 2 gives P1 at latLng[2],
			// latLng[3].
			POI poi = new POI(-1, "P" + i / 2, "info", latLng[i], latLng[i + 1], "Pin Blue", false);
			DbHelper.saveNewPoiToDb(app, app, poi, null);
		}
	}

	private SharedPreferences prefs() {
		return app.getSharedPreferences("preference_progress", 0);
	}

	/** The current file's POIs whose is_marker is 1. */
	private String mapped() {
		// Names are space-joined in getAllPOIs order, so "P0 P1" means both are flagged.
		String names = "";
		for (POI poi : DbHelper.getAllPOIs(app, app, "test")) {
			names += poi.isMarker ? poi.name + " " : "";
		}
		return names.trim();
	}

	private void findPoisAround(double lat, double lng, float zoom) {
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), zoom));
		// The tap starts the search on the app's worker threads; joinWorkers waits for them and
		// runs what they posted.
		AppDriver.tap(main, R.id.findPOI);
		AppDriver.joinWorkers();
	}

	private AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private Intent mapPoi(long id) {
		// The extras mirror a search result; only the id varies, while name P0, position 10, 20
		// and the pin stay fixed.
		return new Intent(main.getString(R.string.intentMapPOI))
				.putExtra(main.getString(R.string.poi_id), id)
				.putExtra(main.getString(R.string.poi_name), "P0")
				.putExtra(main.getString(R.string.poi_info), "info")
				.putExtra(main.getString(R.string.poi_lat), 10.0)
				.putExtra(main.getString(R.string.poi_lng), 20.0)
				.putExtra(main.getString(R.string.poi_marker_name), "Pin Blue");
	}

	@Test
	public void startRestoresCameraLayerTrafficAndLastFile() {
		file("Trip");
		app.currentFileName = null;
		// The camera is stored as microdegree longs, 48850000 for 48.85 and 2350000 for 2.35; with
		// currentFileName cleared, only previous_file can bring Trip back.
		prefs().edit().putLong("saved_map_lat", 48850000).putLong("saved_map_lng", 2350000)
				.putFloat("saved_map_zoom", 12).putString("layer_preference", "terrain")
				.putBoolean("traffic_preference", true).putString("previous_file", "Trip").commit();
		start();
		assertEquals(new LatLng(48.85, 2.35), map.getCameraPosition().target);
		assertEquals(12, map.getCameraPosition().zoom, 0);
		assertEquals(GoogleMap.MAP_TYPE_TERRAIN, map.getMapType());
		assertTrue(map.isTrafficEnabled());
		assertEquals("Trip", app.currentFileName);
		assertEquals("Trip", main.getSupportActionBar().getTitle());
	}

	@Test
	public void layerChosenFromActionBarListIsKeptForTheNextStart() {
		start();
		// Position 2 of the action bar list is the satellite layer.
		AppDriver.pickFromActionBarList(main, 2);
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
		// restart clears only the in-memory file, so the layer seen after it comes from what was
		// saved.
		restart();
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
	}

	@Test
	public void addModeAddsAPoiAtTheMapCentreToTheCurrentFile() {
		file("Trip");
		start();
		AppDriver.tap(main, R.id.add_poi);
		assertEquals(View.VISIBLE, main.findViewById(R.id.add_new_poi_icon).getVisibility());
		assertTrue(AppDriver.visibleMenuItems(main).containsAll(Arrays.asList("Add here", "Done")));
		// The camera is centred at 10, 20 so the "Add here" tap places the POI exactly there.
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(10, 20), 15));
		AppDriver.tap(main, R.id.addNewPoiHere);
		assertEquals(new LatLng(10, 20), map.getMarkers().get(0).getPosition());
		assertEquals(1, DbHelper.getAllPOIs(app, app, "test").size());
		// Each added POI also raises the file's stored record count.
		assertEquals(1, DbHelper.getFileRecordCount(app, app, "test"));
		AppDriver.tap(main, R.id.doneAddingPois);
		assertEquals(View.GONE, main.findViewById(R.id.add_new_poi_icon).getVisibility());
		assertFalse(AppDriver.visibleMenuItems(main).contains("Done"));
	}

	@Test
	public void findPoisMapsTheCurrentFilesPoisInViewOnce() {
		file("Other", 10, 20);
		// Other also has a POI at 10, 20, but only the current file, Trip, is searched; its third
		// POI at 40, 40 lies outside the zoom 12 view.
		file("Trip", 10, 20, 10.001, 20.001, 40, 40);
		start();
		findPoisAround(10, 20, 12);
		assertEquals(2, map.getMarkers().size());
		assertEquals("P0 P1", mapped());
		assertEquals("2 new POI's in view...", ShadowToast.getTextOfLatestToast());
		// A second search maps nothing new and the marker count stays 2, so POIs already mapped
		// are not added twice.
		findPoisAround(10, 20, 12);
		assertEquals(2, map.getMarkers().size());
		assertEquals("0 new POI's in view...", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void clearMapRemovesMarkersFlagsAndPoisInMemory() {
		file("Trip", 10, 20);
		start();
		findPoisAround(10, 20, 12);
		AppDriver.tap(main, R.id.clear_map);
		assertEquals(0, map.getMarkers().size());
		assertEquals("", mapped());
		assertEquals(0, app.getPoisSize());
	}

	@Test
	public void infoWindowClickOpensThatPoisScreen() {
		file("Trip", 10, 20, 10.001, 20.001);
		start();
		findPoisAround(10, 20, 12);
		// The PointInfo intent carries the POI's index in app memory, which must lead back to the
		// clicked marker's title.
		Marker second = map.getMarkers().get(1);
		map.getOnInfoWindowClickListener().onInfoWindowClick(second);
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(PointInfo.class.getName(), next.getComponent().getClassName());
		assertEquals(second.getTitle(), app.getPOI(next.getIntExtra(main.getString(R.string.poiIndex), -1)).name);
	}

	@Test
	public void poiChosenInSearchIsShownOnTheMap() {
		file("Trip", 10, 20);
		start();
		// The chosen POI gets a marker with its info window open, the camera centred on it, one
		// circle and its is_marker flag set.
		controller.newIntent(mapPoi(DbHelper.getAllPOIs(app, app, "test").get(0).id));
		assertEquals("P0", map.getMarkers().get(0).getTitle());
		assertTrue(map.getMarkers().get(0).isInfoWindowShown());
		assertEquals(new LatLng(10, 20), map.getCameraPosition().target);
		assertEquals(1, map.getCircles().size());
		assertEquals("P0", mapped());
	}

	@Test
	public void menuShowsTheNoFileAndTheFileStates() {
		start();
		// With no current file only Files and Settings are visible, and the bar title says so.
		assertEquals(Arrays.asList("Files", "Settings"), AppDriver.visibleMenuItems(main));
		assertEquals("no file loaded", main.getSupportActionBar().getTitle());
		// The file is made while paused so resume picks it up; sub-menu titles follow their parent
		// item in the list, as visibleMenuItems walks them.
		controller.pause();
		file("Trip");
		controller.resume();
		assertEquals(Arrays.asList("Show POIs", "Files", "Add POIs", "More", "Search POIs", "Get the full version",
				"Add POI at my location", "Clear map", "Settings"), AppDriver.visibleMenuItems(main));
		assertEquals("Trip", main.getSupportActionBar().getTitle());
		AppDriver.tap(main, R.id.full_version);
		assertEquals("market://details?id=com.example.poiloader", shadowOf(main).getNextStartedActivity().getDataString());
	}

	@Test
	public void cameraAndFileAreKeptAcrossPauseAndRestart() {
		file("Trip");
		start();
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(-33.8688, 151.2093), 9));
		restart();
		// The saved latitude is in microdegrees: -33.8688 becomes -33868800, with a delta of 1 for
		// rounding.
		assertEquals(-33868800, prefs().getLong("saved_map_lat", 0), 1);
		assertEquals(-33.8688, map.getCameraPosition().target.latitude, 1e-6);
		assertEquals(151.2093, map.getCameraPosition().target.longitude, 1e-6);
		assertEquals(9, map.getCameraPosition().zoom, 0);
		assertEquals("Trip", app.currentFileName);
	}

	@Test
	public void findPoisAcrossThe180MeridianTakesTheOutsideOfTheLongitudes() {
		// Three POIs on the equator at lng 179.5, -179.5 and 0; a view centred on 180 at zoom 8
		// has its west edge east of its east edge, so the search must take the longitudes outside
		// that span, the two beside the meridian and not the one at 0.
		file("Trip", 0, 179.5, 0, -179.5, 0, 0);
		start();
		findPoisAround(0, 180, 8);
		assertEquals("P0 P1", mapped());
		assertEquals(2, map.getMarkers().size());
	}

	@Test
	public void findPoisStopsAtTheLimitsFromSettings() {
		file("Trip", 10, 20, 10.001, 20.001);
		// returned_key_progress caps how many POIs a search may return; with it at 2 and two POIs
		// in view, nothing is mapped.
		prefs().edit().putInt("returned_key_progress", 2).commit();
		start();
		findPoisAround(10, 20, 12);
		assertEquals("To many POI's. Please zoom in...", ShadowToast.getTextOfLatestToast());
		assertEquals(0, map.getMarkers().size());
		assertEquals("", mapped());
		prefs().edit().putInt("returned_key_progress", 3).putInt("on_screen_key_progress", 1).commit();
		// Pause and resume make the activity read the changed settings.
		controller.pause().resume();
		findPoisAround(10, 20, 12);
		assertEquals(1, map.getMarkers().size());
		assertEquals("P0", mapped());
		// on_screen_key_progress caps markers: with it at 1 only P0 is mapped and a dialog reports
		// the limit.
		assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("Max number of POI's on screen reached, 1."));
		// P1, left in memory without a marker, is mapped once when the limit is raised.
		prefs().edit().putInt("on_screen_key_progress", 10).commit();
		controller.pause().resume();
		findPoisAround(10, 20, 12);
		assertEquals(2, map.getMarkers().size());
		assertEquals("1 new POI's in view...", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void poiLeftWithoutAMarkerAtTheOnScreenLimitIsMappedWhenChosenInSearch() {
		file("Trip", 10, 20, 10.001, 20.001);
		// An on-screen limit of 1 leaves P1 in memory at index 1 with no marker; choosing it in
		// search maps it past that limit.
		prefs().edit().putInt("on_screen_key_progress", 1).commit();
		start();
		findPoisAround(10, 20, 12);
		controller.newIntent(mapPoi(app.getPOI(1).id));
		assertEquals(2, map.getMarkers().size());
		assertEquals(new LatLng(10.001, 20.001), map.getCameraPosition().target);
		assertEquals("P0 P1", mapped());
	}

	@Test
	public void addPoiFromGpsUsesTheDeviceLocationElseAsksForIt() {
		file("Trip");
		start();
		AppDriver.tap(main, R.id.add_poi_gps);
		// With no last known location the tap shows a dialog; once the LocationManager shadow has
		// a GPS fix, the same tap adds the POI there.
		assertEquals("Your location could not be found", shadowOf(dialog()).getTitle());
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(51.5);
		here.setLongitude(-0.12);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		AppDriver.tap(main, R.id.add_poi_gps);
		assertEquals(new LatLng(51.5, -0.12), map.getMarkers().get(0).getPosition());
		assertEquals(1, DbHelper.getAllPOIs(app, app, "test").size());
	}

	@Test
	public void mapPoiIntentShowsAPoiInMemoryRejectsAMissingIdAndNewFileClears() {
		file("Trip", 10, 20);
		start();
		findPoisAround(10, 20, 12);
		// The camera is moved away so the intent's own centring on 10, 20 shows in the camera
		// target.
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(0, 0), 3));
		// This POI is already in memory and mapped, so the intent adds no second marker.
		controller.newIntent(mapPoi(app.getPOI(0).id));
		assertEquals(1, map.getMarkers().size());
		assertEquals(new LatLng(10, 20), map.getCameraPosition().target);
		assertTrue(map.getMarkers().get(0).isInfoWindowShown());
		assertEquals(1, map.getCircles().size());
		// No POI has id -1, so the intent only raises an error toast.
		controller.newIntent(mapPoi(-1));
		assertEquals("Error get poi info.", ShadowToast.getTextOfLatestToast());
		// The new-file action clears all markers and every is_marker flag of the current file.
		controller.newIntent(new Intent(main.getString(R.string.intentNewFile)));
		assertEquals(0, map.getMarkers().size());
		assertEquals("", mapped());
	}

	@Test
	public void aDeletedLastFileIsNotRestoredAndTheChangeLogShowsOnce() {
		file("Trip", 10, 20);
		start();
		// The first start shows the change log; accepting it means the later start must not show
		// it again.
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppDriver.idle();
		controller.pause();
		// The file is deleted after pause has run, so the next start must not restore the deleted
		// file and must show the no-file title.
		new DbHelper(app, "Trip", "test", null).deleteFile(app);
		controller.stop().destroy();
		start();
		assertNull(app.currentFileName);
		assertEquals("no file loaded", main.getSupportActionBar().getTitle());
		assertNotEquals("Change Log", shadowOf(dialog()).getTitle());
	}
}

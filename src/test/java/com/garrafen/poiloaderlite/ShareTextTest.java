/*
 * Runs a share service on a free port before each test, points the "share_service_url" preference
 * at it, creates the Trips file, and stops the service after. Tests send ACTION_SEND text to the
 * main screen: first as the launch intent, later through newIntent. A share's URL is sent to the
 * service for coordinates, and a POI named by the first line is stored in the current file and
 * mapped. The error test compares the titles of dialogs shown after each share.
 */
package com.garrafen.poiloaderlite;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.garrafen.poiloaderlite.model.DbHelper;
import com.garrafen.poiloaderlite.model.POI;
import com.google.android.gms.maps.GoogleMap;
import com.sun.net.httpserver.HttpServer;

import gmapsshare.GmapsShareService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/** Text shared from a maps app: coordinates from the share service (started here), a new POI. */
@RunWith(RobolectricTestRunner.class)
public class ShareTextTest {

	/**
	 * Name, blank line, then a URL whose q= holds latitude and longitude, 48.8584 and 2.2945.
	 */
	private static final String EIFFEL = "Eiffel Tower\n\nhttp://maps.example/maps?q=48.8584,2.2945&z=15";
	private final MyApplication app = AppDriver.app();
	private HttpServer service;
	private ActivityController<POILoaderLiteMainMapActivity> main;

	@Before
	public void startServiceAndApp() throws IOException {
		// Port 0 lets the system pick a free port; the preference is then built from the server's
		// real host and port.
		service = GmapsShareService.start(0);
		app.getSharedPreferences("preference_progress", 0).edit().putString("share_service_url", "http://"
				+ service.getAddress().getHostString() + ":" + service.getAddress().getPort()
				+ "/gmapslatlongservice/index.php?text=").commit();
		// Trips exists in the database but is not yet current; each test makes it current its own
		// way or not at all.
		new DbHelper(app, "Trips", "test", null).createNewFile();
	}

	@After
	public void stopService() {
		service.stop(0);
	}

	@Test
	public void textSharedToTheAppIsSavedAsAPoiOfTheLastFile() {
		// Naming Trips as the previous file is what makes it current when the app starts from this
		// share.
		app.getSharedPreferences("preference_progress", 0).edit().putString("previous_file", "Trips").commit();
		Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, EIFFEL);
		// Finds which of the app's activities takes a plain-text ACTION_SEND, then launches that
		// class with the share.
		ResolveInfo handler = app.getPackageManager().resolveActivity(share.setPackage(app.getPackageName()), 0);
		main = AppDriver.start(share.setClassName(app, handler.activityInfo.name));
		GoogleMap map = AppDriver.map(main.get());
		// Saving waits on the service's reply, so the test waits for the marker before checking
		// the row.
		AppDriver.waitFor(() -> !map.getMarkers().isEmpty());

		assertEquals("Eiffel Tower", map.getMarkers().get(0).getTitle());
		List<POI> pois = DbHelper.getAllPOIs(app, app, "test");
		assertEquals(1, pois.size());
		assertEquals("Eiffel Tower", pois.get(0).name);
		assertEquals(48.8584, pois.get(0).lat, 1e-9);
		assertEquals(2.2945, pois.get(0).lng, 1e-9);
		assertEquals(1, DbHelper.getFileRecordCount(app, app, "test"));

		// Quotes, a pipe and a non-ASCII letter in the name must come through unchanged; the
		// second row is this share.
		share("Pier #39 \"Sea Lions\" | Café\n\nhttp://maps.example/maps?q=37.8087,-122.4098");
		AppDriver.waitFor(() -> map.getMarkers().size() == 2);
		assertEquals("Pier #39 \"Sea Lions\" | Café", DbHelper.getAllPOIs(app, app, "test").get(1).name);
		assertEquals(-122.4098, DbHelper.getAllPOIs(app, app, "test").get(1).lng, 1e-9);
	}

	@Test
	public void sharesThatCannotBeSavedShowTheirErrors() throws IOException {
		main = AppDriver.startMain();
		// With no current file the share is refused with a single dialog.
		assertEquals(List.of("No File."), dialogsAfterSharing(EIFFEL, 1));
		app.currentFileName = "Trips";
		// Text without a URL shows two dialogs, then a URL with no q= shows one.
		assertEquals(List.of("Message Received.", "Parsing Error."), dialogsAfterSharing("Eiffel Tower", 2));
		assertEquals(List.of("Parsing Error."), dialogsAfterSharing("Eiffel Tower\n\nhttp://maps.example/?cid=42", 1));
		service.stop(0);
		// With the service stopped, the request fails with a network error.
		assertEquals(List.of("Network Connection Error."), dialogsAfterSharing(EIFFEL, 1));
		HttpServer busy = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Answers 200 with a body that holds no coordinates, which also ends in a parsing error.
		busy.createContext("/", exchange -> {
			byte[] body = "error: busy, try later".getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		busy.start();
		app.getSharedPreferences("preference_progress", 0).edit().putString("share_service_url",
				"http://127.0.0.1:" + busy.getAddress().getPort() + "/?text=").commit();
		assertEquals(List.of("Parsing Error."), dialogsAfterSharing(EIFFEL, 1));
		busy.stop(0);
		// None of the failed shares stored a row.
		assertEquals(0, DbHelper.getFileRecordCount(app, app, "test"));
	}

	private void share(String text) {
		main.newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text));
	}

	/**
	 * Counts dialogs shown so far, shares, waits for at least count more, and returns the titles
	 * of only the next count, in order; any further dialogs are left out.
	 */
	private List<String> dialogsAfterSharing(String text, int count) {
		int before = ShadowDialog.getShownDialogs().size();
		share(text);
		AppDriver.waitFor(() -> ShadowDialog.getShownDialogs().size() >= before + count);
		List<String> titles = new ArrayList<String>();
		for (Dialog dialog : ShadowDialog.getShownDialogs().subList(before, before + count)) {
			titles.add(shadowOf((AlertDialog) dialog).getTitle().toString());
		}
		return titles;
	}
}

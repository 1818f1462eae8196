/*
 * Starts the launcher activity and checks the app's setup: the three pin names in order, each with
 * a drawable, a map from the map fragment with my-location enabled, and the Change Log dialog
 * showing.
 */
package com.garrafen.poiloaderlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.google.android.gms.maps.SupportMapFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void appStartsFromItsLauncherActivity() {
		POILoaderLiteMainMapActivity main =
				AppDriver.<POILoaderLiteMainMapActivity>start(AppDriver.launcherIntent()).get();

		// The pin names are listed in this exact order; settings and edit tests pick pins by their
		// index here.
		assertEquals("[Pin Blue, Pin Green, Pin Red]", AppDriver.app().pins.shownNames.toString());
		assertEquals(3, AppDriver.app().pins.shownNameIndextoDrawable.size());
		SupportMapFragment map = (SupportMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.map);
		assertNotNull(map.getMap());
		assertTrue(map.getMap().isMyLocationEnabled());
		AlertDialog changeLog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(changeLog.isShowing());
		assertEquals("Change Log", shadowOf(changeLog).getTitle().toString());
	}
}

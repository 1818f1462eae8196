package com.garrafen.poiloaderlite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start: Android (here Robolectric) creates MyApplication and the launcher activity from the
 * manifest's MAIN intent; this prints what the first screen shows. Run it with the README's start
 * command; the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() {
		Activity activity = AppDriver.start(AppDriver.launcherIntent()).get();
		System.out.println("== " + AppDriver.app().getClass().getSimpleName() + " started "
				+ activity.getClass().getSimpleName());
		System.out.println("Title: " + activity.getActionBar().getTitle());
		System.out.println("Menu: " + AppDriver.visibleMenuItems(activity));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("Dialog: " + shadowOf(dialog).getTitle());
		}
	}
}

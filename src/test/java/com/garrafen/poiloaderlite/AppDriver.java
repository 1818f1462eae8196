package com.garrafen.poiloaderlite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Spinner;

import com.android.internal.view.menu.MenuBuilder;
import com.garrafen.poiloaderlite.helpers.ImportNewFile;
import com.garrafen.poiloaderlite.model.Pins;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

/**
 * Drives the app as Android and a person do: the launcher activity resolved from the manifest,
 * menu taps on the options panel, the main looper run after each step.
 */
public final class AppDriver {

	private AppDriver() {
	}

	public static MyApplication app() {
		return (MyApplication) RuntimeEnvironment.getApplication();
	}

	/** The manifest's MAIN/LAUNCHER activity, resolved as the launcher does. */
	public static Intent launcherIntent() {
		Application app = RuntimeEnvironment.getApplication();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app.getPackageName());
		ResolveInfo info = app.getPackageManager().resolveActivity(main, 0);
		return main.setClassName(app, info.activityInfo.name);
	}

	/** Starts (created, started, resumed, visible) the activity that the intent names. */
	public static <T extends Activity> ActivityController<T> start(Intent intent) {
		try {
			@SuppressWarnings("unchecked")
			Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
			ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
			idle();
			return controller;
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The next activity that the given one started, started in its turn. */
	public static <T extends Activity> ActivityController<T> startNext(Activity from) {
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null) {
			throw new AssertionError("no activity was started");
		}
		return start(next);
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A tap on an options-menu item, which runs the item's android:onClick handler. */
	public static void tap(Activity activity, int itemId) {
		activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, itemId, 0);
		idle();
	}

	/** The titles of the options-menu items that are visible now, sub-menus included. */
	public static List<String> visibleMenuItems(Activity activity) {
		MenuBuilder menu = new MenuBuilder(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		activity.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		List<String> titles = new ArrayList<String>();
		addVisible(menu, titles);
		return titles;
	}

	private static void addVisible(android.view.Menu menu, List<String> titles) {
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.isVisible()) {
				titles.add(String.valueOf(item.getTitle()));
				if (item.hasSubMenu()) {
					addVisible(item.getSubMenu(), titles);
				}
			}
		}
	}

	/** Idles the main looper until work that other threads post there makes done true (10 s at most). */
	public static void waitFor(BooleanSupplier done) {
		long end = System.nanoTime() + 10_000_000_000L;
		for (idle(); !done.getAsBoolean(); idle()) {
			if (System.nanoTime() > end) {
				throw new AssertionError("timed out waiting");
			}
			LockSupport.parkNanos(10_000_000L);
		}
	}

	/** Starts the launcher activity and waits until its database task has dismissed its progress dialog. */
	public static <T extends Activity> ActivityController<T> startMain() {
		ActivityController<T> main = start(launcherIntent());
		waitFor(() -> ShadowDialog.getShownDialogs().stream()
				.noneMatch(dialog -> dialog instanceof ProgressDialog && dialog.isShowing()));
		return main;
	}

	/** Setup: a file of POIs made by the app's own import from CSV lines (lng,lat,name,info[,pin]), made current. */
	public static void currentFile(String name, String csv) throws Exception {
		File file = File.createTempFile("pois", ".csv");
		Files.write(file.toPath(), csv.getBytes(StandardCharsets.UTF_8));
		new ImportNewFile(new Handler(Looper.getMainLooper()), app(), Integer.MAX_VALUE, new ProgressDialog(app()),
				name, file.getPath(), name, Pins.DEFAULT_MARKER).importFile();
		app().currentFileName = name;
	}

	/** The map of an activity with an R.id.map fragment. */
	public static GoogleMap map(FragmentActivity activity) {
		return ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	/** Waits for the app's own worker threads (its Thread subclasses), then runs what they posted. */
	public static void joinWorkers() {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getClass().getName().startsWith("com.garrafen.poiloaderlite.")) {
				try {
					thread.join(5000);
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
			}
		}
		idle();
	}

	/** A pick from the action bar's list navigation, as a person's tap on the list selects it. */
	public static void pickFromActionBarList(Activity activity, int position) {
		Spinner list = find(activity.getWindow().getDecorView(), Spinner.class);
		list.setSelection(position);
		idle();
	}

	private static <V extends View> V find(View view, Class<V> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				V found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}

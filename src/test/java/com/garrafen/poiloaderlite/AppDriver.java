package com.garrafen.poiloaderlite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Spinner;

import com.android.internal.view.menu.MenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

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

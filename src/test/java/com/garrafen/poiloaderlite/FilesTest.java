/*
 * Exercises the files list and CSV import and export through the app's real activities. Each test
 * seeds files with the static file helper and starts the map from the launcher intent. It reaches
 * ListOfFiles by tapping the map's menu, then drives every dialog by reading the latest
 * AlertDialog and pressing its positive button. Imports arrive as ACTION_VIEW intents delivered to
 * the running map, pointing either at a file on external storage or at a content URI named by the
 * nested provider. The map and files fields are filled lazily by map() and openFiles(), so an
 * import-only test never opens the list.
 */
package com.garrafen.poiloaderlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.garrafen.poiloaderlite.model.DbHelper;
import com.garrafen.poiloaderlite.model.POI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The files jobs from the app's start: the files list reached from the map's menu, CSV files
 * viewed or shared to the map, and exports from the list.
 */
@RunWith(RobolectricTestRunner.class)
public class FilesTest {

	/**
	 * Null until map() first starts it; every later intent in the same test goes to this one
	 * activity instance.
	 */
	ActivityController<POILoaderLiteMainMapActivity> map;
	/**
	 * Set only by openFiles, and rows, longPress and menu taps on the list all read it, so
	 * openFiles must run before them.
	 */
	ListOfFiles files;

	// The files list

	@Test
	public void listShowsFilesSortedEachWithItsDateAndCount() {
		// Dates are fixed so the row text is exact; the expected order Bikes, cafes, walks follows
		// neither insertion nor date, so rows sort by name ignoring case.
		file("walks", "2024-05-01", 2);
		file("Bikes", "2023-01-02", 0);
		file("cafes", "2022-09-30", 1);
		openFiles();

		assertEquals("[Bikes 2023-01-02 0, cafes 2022-09-30 1, walks 2024-05-01 2]", rows().toString());
	}

	@Test
	public void emptyListPromptCreatesTheFirstFile() {
		openFiles();
		// With no files the list opens with a naming dialog instead of rows; answering it creates
		// the file with today's date and a count of 0.
		assertEquals("No Files Exists", title());

		answer("first");
		assertTrue(rows().get(0).matches("first \\d{4}-\\d\\d-\\d\\d 0"));
	}

	@Test
	public void newFileIsListedAndATakenNameAsksAgain() {
		file("walks", null, 1);
		// A current file makes openFiles tap the "files" item instead of "filesnull".
		AppDriver.app().currentFileName = "walks";
		openFiles();
		AppDriver.tap(files, R.id.new_file);
		// "walks" is taken, so the new-file dialog returns with a warning and keeps the typed name
		// in its box.
		answer("walks");

		assertEquals("A file with the name walks already exists please select a new name:", dialogText(R.id.newFileDialgTextView));
		assertEquals("walks", dialogText(R.id.new_file_name));
		answer("runs");
		assertEquals(2, rows().size());
		// "runs" sorts before "walks" and so is row 0; its date is today's, hence the loose \S+
		// pattern.
		assertTrue(rows().get(0).matches("runs \\S+ 0"));
	}

	@Test
	public void tappedFileBecomesCurrentAndTheMapIsToldToLoadIt() {
		file("a", null, 0);
		file("b", null, 0);
		openFiles();
		// A POI put in memory before the tap must be gone after choosing a file, as the size of
		// zero checks.
		AppDriver.app().addPOI(new POI(7, "old", "", 1, 2, "Pin Red", true));
		ListView list = (ListView) files.findViewById(R.id.listview);
		// Position 1 is "b" because rows are sorted by name.
		list.performItemClick(list.getChildAt(1), 1, 1);

		assertEquals("b", AppDriver.app().currentFileName);
		assertEquals(0, AppDriver.app().getPoisSize());
		Intent next = shadowOf(files).getNextStartedActivity();
		assertEquals(POILoaderLiteMainMapActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(files.getString(R.string.intentNewFile), next.getAction());
		// Only the intent is checked: the map is not started here, it is told which file to load
		// through the "tableName" extra.
		assertEquals("b", next.getStringExtra("tableName"));
	}

	@Test
	public void renameFollowsTheCurrentFileAndATakenNameAsksAgain() {
		file("a", null, 3);
		file("b", null, 0);
		AppDriver.app().currentFileName = "a";
		openFiles();
		// Renaming "a" to "b", a taken name, reopens the dialog with "b" still typed; "c" then
		// succeeds.
		longPress("a", "Rename");
		answer("b");
		assertEquals("b", dialogText(R.id.new_file_name));
		answer("c");

		// After the rename the rows sort again: "b", then "c" keeping a's 3 POIs, and the current
		// file name follows the rename.
		assertEquals("b", rows().get(0).split(" ")[0]);
		assertTrue(rows().get(1).matches("c \\S+ 3"));
		assertEquals("c", AppDriver.app().currentFileName);
	}

	@Test
	public void deleteRemovesTheFileItsPoisAndCountAndClearsTheCurrentFile() {
		// The id is kept to look up the deleted file's rows in all three tables afterwards.
		long id = file("a", null, 2);
		file("b", null, 1);
		AppDriver.app().currentFileName = "a";
		openFiles();
		longPress("a", "Delete");
		// The delete confirmation's message is the file name itself.
		assertEquals("a", String.valueOf(shadowOf(dialog()).getMessage()));
		answer(null);
		// The toast is awaited rather than read at once because the delete's result reaches the
		// main looper only after the looper is idled again.
		AppDriver.waitFor(() -> "a was deleted...".equals(ShadowToast.getTextOfLatestToast()));

		assertEquals(1, rows().size());
		assertNull(AppDriver.app().currentFileName);
		// The name given to the helper only opens the database; the queries below choose rows by
		// id themselves.
		SQLiteDatabase db = new DbHelper(files, "b", "test", null).getReadableDatabase();
		// Each string ends in a placeholder bound to the deleted id: POIs by files_id, the count
		// row by its text table name, the file row by _id.
		for (String table : new String[] {"poi_table WHERE files_id = ?",
				"file_record_count WHERE record_count_table_name = ?", "files_table WHERE _id = ?"}) {
			assertEquals(0, db.rawQuery("SELECT * FROM " + table, new String[] {"" + id}).getCount());
		}
		// Only b's one POI is left, so the delete removed only a's rows.
		assertEquals(1, db.rawQuery("SELECT * FROM poi_table", null).getCount());
	}

	@Test
	public void liteLimitOfTenFilesOffersOnlyTheFullVersion() throws IOException {
		// Nine files are seeded and the tenth is made through the dialog, reaching the limit of
		// ten.
		for (int i = 0; i < 9; i++) {
			file("f" + i, null, 0);
		}
		openFiles();
		AppDriver.tap(files, R.id.new_file);
		answer("tenth");
		assertEquals(10, DbHelper.getFileCount(files));

		// Asking for an eleventh file opens the full-version prompt, and its positive button
		// starts a market intent.
		AppDriver.tap(files, R.id.new_file);
		assertEquals("Get full the version?", title());
		answer(null);
		assertEquals("market://details?id=com.garrafen.poiloader", shadowOf(files).getNextStartedActivity().getDataString());

		// Importing by viewing a CSV hits the same limit: after the name and Default Icon dialogs
		// are passed, the prompt appears and the file count stays at 10.
		view(Uri.fromFile(csv("more.csv", "1,2,a,b\n")));
		answer(null);
		answer(null);
		assertEquals("Get full the version?", title());
		assertEquals(10, DbHelper.getFileCount(files));
	}

	// CSV import through intents to the map, export from the list

	@Test
	public void viewedCsvFileImportsFieldsAndPinsUntilAValueIsNoNumber() throws IOException {
		// Columns are lng, lat, name, info, pin. Alpha keeps its pin; "Be, ta" is a quoted field
		// holding a comma, with the unknown pin Nope. Gamma has a sixth field and, as the expected
		// list shows, gets the default pin. "3,4" gets placeholder name and info. "x" is no
		// number, so loading stops there and After is never read, giving 4 points.
		File csv = csv("stops.csv", "-122.5,47.25,Alpha,first,Pin Blue\n-122.75,47.5,\"Be, ta\",second,Nope\n"
				+ "1.5,2.5,Gamma,third,Pin Blue,extra\n3,4\nx,5,Bad,row\n6,7,After,row\n");
		view(Uri.fromFile(csv));
		// The suggested name is the file name without ".csv".
		assertEquals("stops", dialogText(R.id.new_file_name));
		answer(null);
		assertEquals("Default Icon", title());
		((Spinner) dialog().findViewById(R.id.defaultImportIconSpinner)).setSelection(1);
		// Spinner position 1 sets the default pin, which the expected list shows as Pin Green for
		// rows whose pin is unknown or not used.
		importAndActivate();

		assertEquals("File: stops.csv successfully imported... \n4 point(s) were loaded...",
				ShadowToast.getTextOfLatestToast());
		assertEquals("stops", AppDriver.app().currentFileName);
		assertEquals("[Alpha|first|47.25|-122.5|Pin Blue, Be, ta|second|47.5|-122.75|Pin Green, "
				+ "Gamma|third|2.5|1.5|Pin Green, No Name...|No Info...|4.0|3.0|Pin Green]", pois("stops").toString());
		// The stored record count matches the 4 rows loaded.
		assertEquals(4, DbHelper.getFileRecordCount(map.get(), AppDriver.app(), "test"));
	}

	@Test
	public void sharedContentIsCopiedIntoFilesDirAndImported() {
		// An existing "shared" file makes the name suggested from "shared.csv" a taken one.
		file("shared", null, 0);
		share("shared.csv");
		// The first answer submits the suggested name, which is taken, so the dialog comes back
		// with the warning.
		answer(null);
		assertEquals("A file with the name shared already exists please select a new name:",
				dialogText(R.id.newFileDialgTextView));
		answer("shared2");
		// The Default Icon dialog is accepted with its initial selection; the four-field row
		// therefore gets Pin Red.
		answer(null);
		importAndActivate();

		// Content from a provider is first copied into the files dir under its display name, then
		// imported from there.
		assertTrue(new File(map.get().getFilesDir(), "shared.csv").exists());
		// "2,1" is lng 2, lat 1, hence lat 1.0 and lng 2.0.
		assertEquals("[Only|one|1.0|2.0|Pin Red]", pois("shared2").toString());
	}

	@Test
	public void importRefusesADisplayNameOutsideFilesDirAndAFileItCannotRead() {
		// A display name with "../" would land outside the files dir; the app shows "Error opening
		// file..." and nothing is written in the parent folder.
		share("../escape.csv");
		assertEquals("Error opening file...", title());
		assertFalse(new File(map.get().getFilesDir().getParentFile(), "escape.csv").exists());

		// A file URI to a file that does not exist gets through the name and icon dialogs; the
		// failure shows only while reading, as a toast, and no file is added to the database.
		view(Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "gone.csv")));
		answer(null);
		answer(null);
		AppDriver.waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("There was an error reading file: gone.csv"));
		assertEquals(0, DbHelper.getFileCount(map.get()));
	}

	@Test
	public void exportWritesTheCsvAndATakenNameShowsTheDialogAgainWarning() throws IOException {
		file("trip", null, 2);
		File out = export("trip", "trip");

		// Every field is quoted, with lng before lat as on import; file() gave trip1 lat 41.5 and
		// lng -4.25, and "info, 1" shows the comma kept inside quotes.
		assertEquals("\"-4.25\",\"41.5\",\"trip1\",\"info, 1\",\"Pin Blue\"\n"
				+ "\"-5.25\",\"42.5\",\"trip2\",\"info, 2\",\"Pin Blue\"\n", new String(Files.readAllBytes(out.toPath()), "UTF-8"));
		// Exporting again with the suggested name, which now exists, shows the dialog again with
		// the path and a warning.
		longPress("trip", "Export");
		answer(null);
		assertEquals("Export Path: " + out.getParent() + "/\n\nA file with the name trip already exists please select a new name:",
				dialogText(R.id.exportFileDialgTextView));
	}

	@Test
	public void exportedFileImportsAgainToTheSamePois() throws IOException {
		file("loop", null, 2);
		view(Uri.fromFile(export("loop", "loop-copy")));
		answer(null);
		answer(null);
		importAndActivate();

		// Both lists hold name, info, lat, lng and pin in insert order, so export then import must
		// keep every value exactly.
		assertEquals(pois("loop"), pois("loop-copy"));
	}

	/** Starts the map from the launcher and taps its files item: "files" with a current file, else "filesnull". */
	void openFiles() {
		boolean current = AppDriver.app().currentFileName != null;
		AppDriver.tap(map().get(), current ? R.id.files : R.id.filesnull);
		// Tapping only records the next intent; startNext starts that recorded ListOfFiles so the
		// test can read its rows.
		files = AppDriver.<ListOfFiles>startNext(map.get()).get();
	}

	ActivityController<POILoaderLiteMainMapActivity> map() {
		if (map == null) {
			// Started once per test; the launcher intent is the activity the manifest marks
			// MAIN/LAUNCHER.
			map = AppDriver.start(AppDriver.launcherIntent());
		}
		return map;
	}

	/** A CSV file opened in a viewer app: the intent resolves to the map, which gets it. */
	void view(Uri uri) {
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "text/csv");
		// The resolve check proves the manifest sends text/csv views to the map, since newIntent
		// on its own would skip intent filters.
		assertEquals(POILoaderLiteMainMapActivity.class.getName(),
				AppDriver.app().getPackageManager().resolveActivity(view, 0).activityInfo.name);
		// The intent reaches the running map through onNewIntent instead of starting a new
		// activity.
		map().newIntent(view);
		AppDriver.idle();
	}

	/** A CSV shared by another app's provider under the display name. */
	void share(String displayName) {
		// The URI's authority matches the one the provider is set up under next, so the app's
		// display-name query reaches Shared.
		Uri uri = Uri.parse("content://test.csv/document/17");
		Robolectric.setupContentProvider(Shared.class, "test.csv");
		// A static field, because the provider instance is built by Robolectric; each call
		// replaces the name.
		Shared.name = displayName;
		// The file's bytes come from this stream registered with the resolver, not from the
		// provider, which only answers queries.
		shadowOf(AppDriver.app().getContentResolver()).registerInputStream(uri,
				new ByteArrayInputStream("2,1,Only,one\n".getBytes()));
		view(uri);
	}

	/** Presses "Import File", waits for the import and activates the imported file. */
	void importAndActivate() {
		answer(null);
		// The import finishes off the first idle, so the loop keeps idling until the activation
		// dialog is the latest one.
		AppDriver.waitFor(() -> "Activate imported file?".equals(title()));
		answer(null);
	}

	/** Exports the file from the files list under the given name, and returns the CSV written. */
	File export(String name, String as) {
		openFiles();
		longPress(name, "Export");
		// The text is "Export Path: " then the folder, so cutting the prefix leaves the directory
		// the CSV is written into.
		String path = dialogText(R.id.exportFileDialgTextView).substring("Export Path: ".length());
		assertTrue(path.endsWith("/POILoaderExport/"));
		answer(as);
		// The success toast marks the end of the export, after which the file can be read.
		AppDriver.waitFor(() -> (as + " Successfully exported!").equals(ShadowToast.getTextOfLatestToast()));
		return new File(path, as + ".csv");
	}

	static File csv(String name, String text) throws IOException {
		// Files go on external storage, outside the app's own folders, as a file from another app
		// would be.
		File file = new File(Environment.getExternalStorageDirectory(), name);
		try (FileWriter writer = new FileWriter(file)) {
			writer.write(text);
		}
		return file;
	}

	/** A file as the app keeps one, with a set created date (or today) and POIs numbered from 1. */
	static long file(String name, String date, int pois) {
		DbHelper helper = new DbHelper(AppDriver.app(), name, "test", null);
		// createNewFile returns the new _id; the count update below needs the count row keyed by
		// that id as text, because an UPDATE matching no row changes nothing.
		long id = helper.createNewFile();
		SQLiteDatabase db = helper.getWritableDatabase();
		for (int i = 1; i <= pois; i++) {
			// For i = 1 this gives name1, "info, 1", lat 41.5, lng -4.25; the comma in the info
			// exercises quoting on export.
			db.execSQL("INSERT INTO poi_table (files_id, poi_name, poi_snippet, poi_lat, poi_long, poi_marker, is_marker)"
					+ " VALUES (?, ?, ?, ?, ?, 'Pin Blue', 0)", new Object[] {id, name + i, "info, " + i, 40.5 + i, -3.25 - i});
		}
		db.execSQL("UPDATE file_record_count SET record_count = ? WHERE record_count_table_name = ?", new Object[] {pois, "" + id});
		if (date != null) {
			db.execSQL("UPDATE files_table SET created_date = ? WHERE _id = ?", new Object[] {date, id});
		}
		helper.close();
		return id;
	}

	/** The file's POIs as "name|info|lat|lng|pin", in the order they were added. */
	static List<String> pois(String name) {
		// The file id is looked up by name and bound as a string; ORDER BY _id gives insert order.
		Cursor c = new DbHelper(AppDriver.app(), name, "test", null).getReadableDatabase().rawQuery(
				"SELECT poi_name, poi_snippet, poi_lat, poi_long, poi_marker FROM poi_table WHERE files_id = ? ORDER BY _id",
				new String[] {DbHelper.getFileIdForFileName(name, AppDriver.app())});
		List<String> pois = new ArrayList<String>();
		while (c.moveToNext()) {
			pois.add(c.getString(0) + "|" + c.getString(1) + "|" + c.getDouble(2) + "|" + c.getDouble(3) + "|" + c.getString(4));
		}
		return pois;
	}

	/** The rows on screen, each as "name date count". */
	List<String> rows() {
		ListView list = (ListView) files.findViewById(R.id.listview);
		List<String> rows = new ArrayList<String>();
		// Only the child views the list has laid out are read, so these are the rows actually on
		// screen.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			rows.add(text(row, R.id.txt) + " " + text(row, R.id.created_date) + " " + text(row, R.id.record_count));
		}
		return rows;
	}

	/** A long press on the named row, then the action picked from its dialog. */
	void longPress(String name, String action) {
		ListView list = (ListView) files.findViewById(R.id.listview);
		for (int i = 0; i < list.getChildCount(); i++) {
			// Every row showing the name gets the long press; the names in these tests are unique.
			if (text(list.getChildAt(i), R.id.txt).equals(name)) {
				list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(i), i, i);
			}
		}
		// The row's action dialog is titled with the file name; its adapter items are the action
		// labels matched below.
		assertEquals(name, title());
		ShadowAlertDialog menu = shadowOf(dialog());
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			if (action.equals(menu.getAdapter().getItem(i))) {
				menu.clickOnItem(i);
			}
		}
		AppDriver.idle();
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	static String dialogText(int id) {
		return text(dialog().getWindow().getDecorView(), id);
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String title() {
		return String.valueOf(shadowOf(dialog()).getTitle());
	}

	/** Types the text (if any) into the latest dialog's name box and presses its positive button. */
	static void answer(String name) {
		AlertDialog dialog = dialog();
		if (name != null) {
			// The same helper serves the new-file dialogs and the export dialog: new_file_name is
			// tried first, then export_file_name.
			View box = dialog.findViewById(R.id.new_file_name);
			((EditText) (box != null ? box : dialog.findViewById(R.id.export_file_name))).setText(name);
		}
		// The positive button is pressed even with no name given, accepting whatever the dialog
		// already holds.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppDriver.idle();
	}

	/** A sharing app's provider, which names the shared file; its bytes are registered with the resolver. */
	public static class Shared extends ContentProvider {
		static String name;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
			// One DISPLAY_NAME column and a single row are returned whatever projection or
			// selection is asked for.
			MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
			cursor.addRow(new Object[] {name});
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return "text/csv";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String where, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String where, String[] args) {
			return 0;
		}
	}
}

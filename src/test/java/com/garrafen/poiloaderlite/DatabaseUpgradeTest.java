/*
 * Builds a version 1 pois.db by hand and starts the app from the launcher, so the app's database
 * helper opens it. That database has a files table, a record-count table keyed by the file id as
 * text, and one bracket-named table per file holding lat and lng as integer microdegrees.
 * Afterwards the database must report version 2 with the per-file tables gone. File names, counts
 * and POIs must also read back through DbHelper in degrees.
 */
package com.garrafen.poiloaderlite;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garrafen.poiloaderlite.model.DbHelper;
import com.garrafen.poiloaderlite.model.POI;
import com.garrafen.poiloaderlite.model.ResultsReturnedFiles;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

/** A version 1 pois.db (one table [id] per file, microdegrees) is moved to version 2 on start. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseUpgradeTest {

	private final MyApplication app = AppDriver.app();

	@Test
	public void versionOneDatabaseIsUpgradedOnStart() {
		// The file is placed exactly where DbHelper opens its database, so the start-up open finds
		// this version 1 data; the parent directory is created first because SQLite will not
		// create missing folders.
		File path = app.getDatabasePath(DbHelper.DB_NAME);
		path.getParentFile().mkdirs();
		SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(path, null);
		v1.execSQL("CREATE TABLE [files_table] (_id INTEGER PRIMARY KEY, file_name TEXT, created_date DATE DEFAULT CURRENT_DATE)");
		v1.execSQL("CREATE TABLE file_record_count (_id INTEGER PRIMARY KEY, record_count_table_name TEXT, record_count INTEGER)");
		v1.execSQL("INSERT INTO files_table (_id, file_name) VALUES (1, 'Seattle'), (2, 'Boston')");
		// record_count_table_name holds each file's _id as text, '1' and '2', the same strings as
		// the per-file table names below.
		v1.execSQL("INSERT INTO file_record_count (record_count_table_name, record_count) VALUES ('1', 2), ('2', 1)");
		for (String id : new String[] {"1", "2"}) {
			v1.execSQL("CREATE TABLE [" + id + "] (id INTEGER PRIMARY KEY, name TEXT, snippet TEXT, lat INTEGER,"
					+ " lng INTEGER, icon TEXT, is_marker INTEGER)");
		}
		// Coordinates are microdegrees: 47606200 for Pike Place reads back as 47.6062 only if the
		// upgrade divides by 1,000,000.
		v1.execSQL("INSERT INTO [1] (name, snippet, lat, lng, icon, is_marker) VALUES"
				+ " ('Space Needle', 'tower', 47620500, -122349300, 'Pin Blue', 0),"
				+ " ('Pike Place', 'market', 47606200, -122342100, 'Pin Red', 1)");
		v1.execSQL("INSERT INTO [2] (name, snippet, lat, lng, icon, is_marker) VALUES"
				+ " ('Allston Post Office', 'post office', 42353200, -71132200, 'Pin Green', 0)");
		// SQLite's user_version is set to 1, the old version that a helper opening at version 2
		// compares against.
		v1.setVersion(1);
		v1.close();

		// startMain waits for the start-up progress dialog to close, so the database work begun on
		// start has finished before the file is reopened here.
		AppDriver.startMain();

		SQLiteDatabase db = SQLiteDatabase.openDatabase(path.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		assertEquals(2, db.getVersion());
		// Zero rows in sqlite_master for the names "1" and "2" means both old per-file tables were
		// dropped.
		Cursor oldTables = db.rawQuery("SELECT name FROM sqlite_master WHERE name IN (?, ?)", new String[] {"1", "2"});
		assertEquals(0, oldTables.getCount());
		oldTables.close();
		db.close();
		// Boston comes first although inserted second, so names come back sorted, and the counts 1
		// and 2 stay paired with their names.
		ResultsReturnedFiles files = new DbHelper(app, "Boston", "test", null).getAllFileNames();
		assertEquals(List.of("Boston", "Seattle"), files.getFileNames());
		assertEquals(List.of(1, 2), files.getRecordCounts());
		// The name and snippet searches read the current file, so currentFileName picks which
		// migrated file is searched; "pike" finding "Pike Place" shows the match ignores case.
		app.currentFileName = "Seattle";
		List<POI> found = DbHelper.getPOIsNameLike(app, app, "pike", "test", 50).getPoiList();
		assertEquals(1, found.size());
		assertEquals("market", found.get(0).snippet);
		assertEquals(47.6062, found.get(0).lat, 1e-9);
		assertEquals(-122.3421, found.get(0).lng, 1e-9);
		assertEquals("Pin Red", found.get(0).icon);
		app.currentFileName = "Boston";
		assertEquals("Allston Post Office", DbHelper.getPOIsSnippetLike(app, app, "post", "test", 50).getPoiList().get(0).name);
	}
}

/*
 * Stores POIs grouped into named files in one SQLite database with three tables: files_table lists
 * the files, poi_table holds every POI tagged with its file's _id in files_id, and
 * file_record_count keeps a per-file counter keyed by that _id as text. Instance methods act on
 * the file name passed to the constructor, while the static methods build a short-lived helper for
 * the given name or for myApp.currentFileName, open a connection, run one operation and close it.
 * Writes that change POIs also update the in-memory copies held by MyApplication. Adding or
 * deleting a POI moves the stored counter by one. Moving from version 1 to 2 merges the old
 * per-file tables into poi_table.
 */
package com.garrafen.poiloaderlite.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.maps.model.Marker;
import com.garrafen.poiloaderlite.MyApplication;
import com.garrafen.poiloaderlite.helpers.CreateUpgradeDatabase;

import java.util.ArrayList;

/**
 * Each instance is bound to one file name, which every instance lookup by name uses; the framework
 * calls onCreate or onUpgrade the first time a connection is opened.
 */
public class DbHelper extends SQLiteOpenHelper {

	private static final String TAG = DbHelper.class.getSimpleName();
	/**
	 * Raising this makes the framework call onUpgrade with the stored and new versions, so each
	 * new version needs its own case in the switch there.
	 */
	public static final int DB_VERSION = 2;
	public static final String DB_NAME = "pois.db";
    
    private static final String FILES_TABLE = "files_table";
    public static final String POI_TABLE = "poi_table";
    /**
     * Counter rows are separate from files_table and are matched by the file id written as text.
     */
    public static final String RECORD_COUNT_TABLE = "file_record_count";

    //files_table
    private static final String C_FILE_ID = "_id";
    private static final String C_FILE_NAME = "file_name";
    private static final String C_FILE_CREATED_DATE = "created_date";  //date

    //poi_table
    public static final String C_ID_0 = "_id";
    /**
     * The digit suffix on each poi_table column name is its position in the CREATE TABLE
     * statement, which the readers below rely on when they fetch cursor columns by index, such as
     * 7 for is_marker.
     */
    public static final String C_POI_FILES_ID_1 = "files_id";
    public static final String C_POI_NAME_2 = "poi_name";
    public static final String C_POI_SNIPPET_3 = "poi_snippet";
    public static final String C_POI_LAT_4 = "poi_lat";
    public static final String C_POI_LNG_5 = "poi_long";
    public static final String C_MARKER_NAME_6 = "poi_marker";
    public static final String C_IS_MARKER_7 = "is_marker";
    
	//file_record_count
    public static final String C_RECORD_COUNT_ID = "_id";
    /**
     * Declared TEXT, so createNewFile stores the id as a string, for example "5", and the count
     * queries compare it with a quoted literal like '5'.
     */
    public static final String C_RECORD_COUNT_FILE_ID = "record_count_table_name"; //holds the files_table _id
    public static final String C_RECORD_COUNT = "record_count";
    
    Context context;
    
	private String _fileName;
	/**
	 * Same name with each single quote doubled, for embedding inside a quoted SQL literal, for
	 * example Joe's Cafe becomes Joe''s Cafe.
	 */
	private String _fileNameQueryable;
	private CreateUpgradeDatabase _asyncTask;

	/**
	 * classMethodeName is used only in the log line. fileName must not be null, because replaceAll
	 * is called on it at once; static callers pass myApp.currentFileName, and most of them check
	 * it first.
	 */
	public DbHelper(Context context, String fileName, String classMethodeName, CreateUpgradeDatabase asyncTask) {
		
		super (context, DB_NAME, null, DB_VERSION );
		this.context = context;

		_fileName = fileName;
		_fileNameQueryable = _fileName.replaceAll("'", "''");  //need to replace all ' with '' for it to query correctly
		_asyncTask = asyncTask;
//**************************
		Log.d(TAG, "NEW DbHelper Created by: " + classMethodeName);
//**************************
	}
    
    public void setHandler(Handler handler) {
    	//no-op
    }
	
	/**
	 * Runs only when the database file does not exist yet, and builds the version 2 layout
	 * directly, so a fresh install never goes through upgradeFrom1To2.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		
//******
		Log.d(TAG, "onCreate CALLED");
//******

		String sqlFilesTable = String.format("CREATE TABLE [%s] (%s INTEGER PRIMARY KEY, %s TEXT, %s DATE DEFAULT CURRENT_DATE)",
				FILES_TABLE, C_FILE_ID, C_FILE_NAME, C_FILE_CREATED_DATE);
		
		
		// Latitude and longitude are REAL columns holding plain degrees, unlike the microdegree
		// integers the version 1 tables held.
		String sqlCreatePOIsTable = String.format("CREATE TABLE [%s] (%s INTEGER PRIMARY KEY, %s INTEGER, %s INTEGER, %s TEXT, %s REAL, %s REAL, %s TEXT, %s INTEGER)",
				POI_TABLE, C_ID_0, C_POI_FILES_ID_1, C_POI_NAME_2, C_POI_SNIPPET_3, C_POI_LAT_4, C_POI_LNG_5, C_MARKER_NAME_6, C_IS_MARKER_7);
		
		
        String sqlRecordCountTable = String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY, %s TEXT, %s INTEGER)", 
        		RECORD_COUNT_TABLE, C_RECORD_COUNT_ID, C_RECORD_COUNT_FILE_ID, C_RECORD_COUNT);

//******
		Log.d(TAG, sqlFilesTable);
		Log.d(TAG, sqlCreatePOIsTable);
		Log.d(TAG, sqlRecordCountTable);
//******		


		
//error handling
		try {
			
			// The three statements run in order. If one throws, the rest are skipped and the error
			// is only logged, so opening the database still completes.
			db.execSQL(sqlFilesTable);
//******
			Log.d(TAG, "onCreate sql: " + sqlFilesTable);
//******
			
			db.execSQL(sqlCreatePOIsTable);
//******
			Log.d(TAG, "onCreate sql: " + sqlCreatePOIsTable);
//******

			db.execSQL(sqlRecordCountTable);
//******
			Log.d(TAG, "onCreate sql: " + sqlRecordCountTable);
//******
			
		} catch(Exception e) {
			e.printStackTrace();
//******
			Log.d(TAG, "Error onCreate executing sql: " + e.toString());
//******
		}
	}
	
	
	
	//runs each upgrade step from oldVersion + 1 up to newVersion
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
//******
		Log.d(TAG, "onUpgrade CALLED");
//******
	    for(int i = oldVersion + 1; i <= newVersion; i++) {
	        // Trace: stored version 1 and DB_VERSION 2 make the loop run once with i = 2, which
	        // performs the 1-to-2 step; stored version 2 never reaches onUpgrade.
	        switch(i) {
	        case 2:
	           upgradeFrom1To2(db); 
	           break;
	        // Versions without a step of their own are passed over, so later steps still run in
	        // sequence.
	        default:
	        	break;
	        }
	    }
	}
	
	
	//moves the rows of every per-file table into the shared poi_table and drops the old table
	private void upgradeFrom1To2(SQLiteDatabase db) {
		
//******
		Log.d(TAG, "upgradeFrom1To2 CALLED");
		Log.d(TAG, "db is open: " + db.isOpen());
		Log.d(TAG, "db is read only: " + db.isReadOnly());
//******
		
		String sqlCreatePOIsTable = String.format("CREATE TABLE [%s] (%s INTEGER PRIMARY KEY, %s INTEGER, %s INTEGER, %s TEXT, %s REAL, %s REAL, %s TEXT, %s INTEGER)",
				POI_TABLE, C_ID_0, C_POI_FILES_ID_1, C_POI_NAME_2, C_POI_SNIPPET_3, C_POI_LAT_4, C_POI_LNG_5, C_MARKER_NAME_6, C_IS_MARKER_7);

		// If creating poi_table fails, the error is logged and copying continues, so the insert
		// below then depends on poi_table already being there.
		try {
			db.execSQL(sqlCreatePOIsTable);
//******
			Log.d(TAG, "Create Table sql: " + sqlCreatePOIsTable);
//******
		} catch (Exception e) {
//*****************
			Log.d(TAG, "Error upgradeFrom1To2 executing sql: " + e.toString());
//*****************
		}
		
		
    	// In version 1 each file's POIs lived in a table named after that file's files_table _id,
    	// so the id list doubles as the list of old tables, returned bracketed as in [3].
    	ArrayList<String> fileTables = getAllTableNames(db);
//*****************
    	Log.d(TAG, "fileTables size: " + fileTables.size());
//*****************
		
		SQLiteStatement insert = db.compileStatement("INSERT INTO " + POI_TABLE + " (" + C_POI_FILES_ID_1 + ", " + C_POI_NAME_2 + ", " + C_POI_SNIPPET_3 + ", "
				+ C_POI_LAT_4 + ", " + C_POI_LNG_5 + ", " + C_MARKER_NAME_6 + ", " + C_IS_MARKER_7 + ") VALUES (?,?,?,?,?,?,?)" );
		
		// Holds the numeric id taken from the current table name and is written into files_id on
		// every copied row.
		int fileID;
		//loop through tables and insert into new POI table

		for(int i = 0; i < fileTables.size(); i++) {			//list of table names
			
			// The brackets from getAllTableNames make the numeric name usable as an identifier,
			// for example SELECT * FROM [3].
			String select = "SELECT * FROM " + fileTables.get(i);
			
			// Strips the brackets to recover the id: "[3]" becomes 3, which ties every copied row
			// back to its files_table entry.
			fileID = Integer.parseInt(fileTables.get(i).replace("[", "").replace("]", "")); 

			try {
				Cursor cursor = db.rawQuery(select, null);
//******
				Log.d(TAG, "upgradeFrom1To2 select from " + fileTables.get(i) + " Cursor count: " + cursor.getCount());
//******
				cursor.moveToFirst();
				
				// Old table columns by index are 1 name, 2 snippet, 3 and 4 latitude and longitude
				// in microdegrees, 5 icon and 6 is_marker. Column 0 is not copied, so poi_table
				// assigns new _id values.
				if (!cursor.isAfterLast()) {
					do {
						// One compiled statement is reused for every row, so all seven parameters
						// are bound again before each execute.
						insert.bindLong(1, fileID);										//files_id
						insert.bindString(2, cursor.getString(1));								//poi_name
						insert.bindString(3, cursor.getString(2));								//poi_snippet
						// Example: 37774929 / 1E6 gives "37.774929", which is bound as a string;
						// the REAL column's affinity stores it as a number.
						insert.bindString(4, String.valueOf( cursor.getLong(3) / 1E6 ));		//poi_lat, stored as microdegrees in the old table
		                insert.bindString(5, String.valueOf( cursor.getLong(4) / 1E6 ));		//poi_long, stored as microdegrees in the old table
						insert.bindString(6, cursor.getString(5));								//icon
						insert.bindLong(7, cursor.getInt(6));										//is_marker
						insert.execute();
						
					} while (cursor.moveToNext());
				
					// An old table is dropped only after all its rows were copied, and only if it
					// had at least one row. An exception in one table is logged, the loop moves
					// on, and rows already inserted stay.
					String sqlDelete = String.format("DROP TABLE IF EXISTS %s", "[" + fileID + "]");
					db.execSQL(sqlDelete);
				}
					
				cursor.close();
			} catch (Exception e) {
//*				
				Log.d(TAG, "Error upgradeFrom1To2 do while insert: " + e.toString());
//*			
				e.printStackTrace();
			}	//try catch
		}
	}
	
	
    
	/**
	 * Adds a files_table row for this helper's name, whose created_date defaults to the current
	 * date, plus a counter row starting at 0 keyed by the new id. It returns the new _id, or 0 if
	 * an exception was thrown.
	 */
	public long createNewFile() {

		SQLiteDatabase db = this.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put(C_FILE_NAME, _fileName);
		
		long file_id = 0; 
		
		try {
			
			file_id = db.insertWithOnConflict(FILES_TABLE, null, values, SQLiteDatabase.CONFLICT_FAIL);
			
			ContentValues countValues = new ContentValues();
			// The id goes in as text, for example 5 becomes "5", to match the quoted comparisons
			// used by both getFileRecordCount methods.
			countValues.put(C_RECORD_COUNT_FILE_ID, String.valueOf(file_id));		// _id of files_table file entry
			countValues.put(C_RECORD_COUNT, 0);
			
			db.insertWithOnConflict(RECORD_COUNT_TABLE, null, countValues, SQLiteDatabase.CONFLICT_FAIL);
		} catch (Exception e) {
//***
			Log.d(TAG, "Failed INSERT to FILES_TABLE");
//***
		}
		
		db.close();
		
		return file_id;
		
	}
	


	/**
	 * Looks up this name's id, then deletes its POIs, its files_table row and its counter row, in
	 * that order and without a transaction. It returns false if any step throws, and deletes done
	 * before the failure stay.
	 */
	public boolean deleteFile( MyApplication myApp ) {
		
		// This lookup opens and closes its own connection before the writable one below is opened.
		String fileID = getFileIdForFileName();

		boolean isSuccess = true;
		
		SQLiteDatabase db = this.getWritableDatabase();

		// Example: fileID "4" gives files_id = 4, with the number left unquoted in the clause.
		String wherePOITable = String.format("%s = %s", C_POI_FILES_ID_1, fileID);
		String whereFileTable = String.format("%s = %s", C_ID_0, fileID);
		// The bare number is compared against a TEXT column; SQLite applies the column's text
		// affinity to it, so 4 matches the stored "4".
		String whereRecordTable = String.format("%s = %s", C_RECORD_COUNT_FILE_ID, fileID);

//*****
		Log.d(TAG, "deleteFile wherePOITable: " + wherePOITable);
		Log.d(TAG, "deleteFile whereFileTable: " + whereFileTable);
		Log.d(TAG, "deleteFile whereRecordTable: " + whereRecordTable);
//*****		
		
		try {
			
			db.delete(POI_TABLE, wherePOITable, null);

			db.delete(FILES_TABLE, whereFileTable, null);
			db.delete(RECORD_COUNT_TABLE, whereRecordTable, null);

			// Called on _fileName, so a null currentFileName simply compares false and is left as
			// it is.
			if ( _fileName.equals( myApp.currentFileName) ) {
				myApp.currentFileName = null; //need to clear the current file if it was deleted
			}
			
			db.close();
		} catch (Exception e) {
			db.close();
//****
			Log.d(TAG, "Exception deleteFile: " + e.toString());
//****
			isSuccess = false;
		}

		return isSuccess;
	}
    
    /**
     * Used only by the migration. It returns one bracketed id per files_table row, and on an
     * exception it returns whatever was collected before the failure, possibly an empty list.
     */
    private ArrayList<String> getAllTableNames( SQLiteDatabase db) {

    	String tableName;
		ArrayList<String> tables = new ArrayList<String>();

		String sql = "SELECT " + C_FILE_ID + " FROM " + FILES_TABLE;
		
		try {
			Cursor cursor = db.rawQuery( sql, null);
			
			Log.d(TAG, "getAllTableNames Cursor count: " + cursor.getCount());
			
			cursor.moveToFirst();
			
			if (!cursor.isAfterLast())
				do {
					tableName = "[" + cursor.getString(0) + "]"; //wrap the numeric id in [] brackets since a bare number is not a valid table name
					tables.add(tableName);
				} while (cursor.moveToNext());
			
			cursor.close();
		} catch (Exception e) {
//***			
			Log.d(TAG, "Error getting table names: " + e.toString());
//***			
		}
		
		return tables;
	}
	

	/**
	 * Builds parallel lists ordered by file name, where index i in each list describes the same
	 * file. Counts are fetched after the read connection is closed, each through
	 * getFileRecordCount with its own connection.
	 */
	public ResultsReturnedFiles getAllFileNames() {

	    ArrayList<Integer> fileIDs = new ArrayList<Integer>();
		ArrayList<String> tableNames = new ArrayList<String>();
		ArrayList<Integer> recordCounts = new ArrayList<Integer>();
		ArrayList<String> createdDates = new ArrayList<String>();

		// SELECT * is read by position: 0 is _id, 1 is file_name and 2 is created_date.
		String SQL_GET_ALL_FILES = "SELECT * FROM " + FILES_TABLE + " ORDER BY " + C_FILE_NAME;
		
		String fileName;
		
		SQLiteDatabase dbRead = getReadableDatabase();
		
		try {
			Cursor cursor = dbRead.rawQuery(SQL_GET_ALL_FILES, null);
//******
			Log.d(TAG, "getAllFileNames Cursor count: " + cursor.getCount());
//******			
			cursor.moveToFirst();
			
			if (!cursor.isAfterLast())
				do {
					int id = cursor.getInt( 0 );
					
					// String.valueOf turns a null column into the text "null" rather than a null
					// entry.
					fileName = String.valueOf( cursor.getString( 1 ) );
					String createdDate = String.valueOf( cursor.getString( 2 ) );
					
					fileIDs.add(id);
					tableNames.add(fileName);
					createdDates.add(createdDate);
				} while (cursor.moveToNext());
			cursor.close();
		}
		catch (Exception e) {
//*************		
			Log.d(TAG, "Error getting file names: " + e.toString()); 
//*************
			dbRead.close();
		}
		
		dbRead.close();

		for (Integer table : fileIDs) {
			recordCounts.add( getFileRecordCount ( table ) );
		}
		
		// The ids are not passed on; the result carries only names, counts and dates, aligned by
		// index.
		ResultsReturnedFiles resultsReturnedFiles = new ResultsReturnedFiles(tableNames, recordCounts, createdDates);
		
		return (resultsReturnedFiles);
	}

	
	/**
	 * Returns the stored counter for one file id, or -1 when no counter row exists or the query
	 * throws.
	 */
	private int getFileRecordCount(int fileId) {
		
		SQLiteDatabase dbRead = getReadableDatabase();
		
		if (!dbRead.isOpen() && !dbRead.isReadOnly() ) {

			dbRead.close();
			dbRead = getReadableDatabase();
		}
		
		
		// Quoting the id, for example 7 becomes '7', matches the text value createNewFile stored.
		String sql = "SELECT " + C_RECORD_COUNT + " FROM " + RECORD_COUNT_TABLE + " WHERE " + C_RECORD_COUNT_FILE_ID + " = '" +  fileId + "'";
//****
		Log.d(TAG, sql);
//****			
		int count = -1;
		
		try {
			Cursor cursor = dbRead.rawQuery(sql, null);
			
			if ( cursor.moveToFirst() ) {
				count = cursor.getInt(0);
			}
			cursor.close();
			
		} catch (Exception e) {
//********
            Log.d(TAG, "getFileRecordCount exception: " + e.toString());
//**********			
		}
		
		dbRead.close();
			
		return count;
	
	}
	

	
	
	/**
	 * True when at least one files_table row has exactly this helper's name. Both the cursor and
	 * the connection are closed on each return path.
	 */
	public boolean isFileExists() {
	    
    	SQLiteDatabase db = getReadableDatabase();
    	
		if ( !db.isReadOnly() ) {
			
			db.close();
			db = getReadableDatabase();
		}

		
		// The escaped copy is needed because the name sits inside a quoted literal; Joe's becomes
		// 'Joe''s'.
		String sql = "SELECT " + C_FILE_NAME + " FROM " + FILES_TABLE + " WHERE " + C_FILE_NAME + " = '" +  _fileNameQueryable + "'";
		
    	Cursor cursor = db.rawQuery(sql, null);
        
        
    	if(cursor != null ) {
            
            if(cursor.getCount() > 0) {
            	cursor.close();
                db.close();
                
                return true;
            }
            
            cursor.close();
        }
		
        db.close();

        return false;
	}


	
	/**
	 * Same check as the instance version, for any name, through a helper built just for this call.
	 */
	public static boolean isFileExists(Context context, String tableName){
	    
		DbHelper dbHelper = new DbHelper(context, tableName, "Static isFIleExists", null);
		
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		
		// Escaped here because this method's helper-level copy is not used in the query below.
		String tableNameQueryable = tableName.replaceAll("'", "''");  //need to replace all ' with '' for it to query correctly
		
		if ( !db.isReadOnly() ) {
			
			db.close();
			db = dbHelper.getReadableDatabase();
		}
    	
		String sql = "SELECT " + C_FILE_NAME + " FROM " + FILES_TABLE + " WHERE " + C_FILE_NAME + " = '" +  tableNameQueryable + "'";
		
    	Cursor cursor = db.rawQuery(sql, null);
        
        
    	if(cursor != null ) {
            
            if(cursor.getCount() > 0) {
            	cursor.close();
                db.close();
                
                return true;
            }
            
            cursor.close();
        }
		
        db.close();

		dbHelper.close();
        
        return false;
    }


	/**
	 * Returns the _id of the first row named like this helper, as a string. The name must already
	 * be recorded; with no match, reading column 0 of the empty cursor throws.
	 */
	public String getFileIdForFileName() {
		
		String fileID;
		
		SQLiteDatabase db = this.getWritableDatabase();
		
		String sql = "SELECT " + C_FILE_ID + " FROM " + FILES_TABLE + " WHERE " + C_FILE_NAME + " = '" + _fileNameQueryable + "'";
		
		Cursor cursor = db.rawQuery(sql, null);
		
		cursor.moveToFirst();   
		fileID = String.valueOf( cursor.getString(0) );
            
		cursor.close();
        db.close();
        
        return fileID;
	}
	
	
	
	/**
	 * Same lookup for any name. Binding fileName as a ? argument means quotes in the name need no
	 * escaping.
	 */
	public static String getFileIdForFileName(String fileName, Context context) {
		
		DbHelper dbHelper = new DbHelper(context, fileName, "Static getTableNameFromFileName", null);
		String fileID;
		
		SQLiteDatabase dbWrite = dbHelper.getWritableDatabase();
		
		if (!dbWrite.isOpen() && !dbWrite.isDbLockedByCurrentThread()) {

			dbWrite.close();
			dbWrite = dbHelper.getWritableDatabase();
		}
		
		String sql = "SELECT " + C_FILE_ID + " FROM " + FILES_TABLE + " WHERE " + C_FILE_NAME + " = ?";
		
		Cursor cursor = dbWrite.rawQuery(sql, new String [] {fileName} );
		
		cursor.moveToFirst();   
		fileID = String.valueOf( cursor.getString(0) );
            
		cursor.close();
        dbWrite.close();
		      
        dbHelper.close();
        
        return fileID;
	}

	
	//file name with ' escaped, for use inside a quoted SQL literal; not needed when the value is bound as an argument
	public String getQueryableTableName() {
		
		return this._fileNameQueryable;
	}
	
	
	/**
	 * Counts the rows in files_table, or returns -1 if anything throws. The name handed to the
	 * helper plays no part in this query.
	 */
	public static int getFileCount(Context context) {
		
		int count;
		
		try {
			DbHelper dbHelper = new DbHelper(context, FILES_TABLE, "Static renameFile", null);
			
			SQLiteDatabase dbRead = dbHelper.getReadableDatabase();
			
			String sql = "SELECT * FROM " + FILES_TABLE;
			Cursor cursor = dbRead.rawQuery(sql, null);
			
			count = cursor.getCount();
			
			cursor.close();
	        dbRead.close();
		} catch (Exception e) {
			count = -1;
		}
		
		
		return count;
	}
	
	
	/**
	 * Renames every files_table row that has the old name, using bound arguments. The _id stays
	 * the same, so POI rows and the counter stay linked, and myApp.currentFileName is not touched.
	 */
	public static void renameFile(Context context, String oldfileName, String newFileName) {
		
		DbHelper dbHelper = new DbHelper(context, FILES_TABLE, "Static renameFile", null);
		
		SQLiteDatabase dbWrite = dbHelper.getWritableDatabase();
		
		if (!dbWrite.isOpen() && !dbWrite.isDbLockedByCurrentThread()) {

			dbWrite.close();
			dbWrite = dbHelper.getWritableDatabase();
		}
		
		ContentValues values = new ContentValues();
		values.put(C_FILE_NAME, newFileName);

        // Which row to update, based on the old file name
        String whereClause = C_FILE_NAME + " = ?";
        String[] whereArgs = {oldfileName};

        dbWrite.update(FILES_TABLE, values, whereClause, whereArgs);

        dbWrite.close();
		dbHelper.close();
	}
	
	
	
	
	
	/**
	 * Does nothing unless a current file is set. It looks up the file id, inserts the row, copies
	 * the new row id into newPoi.id, adds the POI to memory and then raises the counter. If the
	 * insert throws, memory and the counter are left unchanged.
	 */
	public static void saveNewPoiToDb(Context context, MyApplication myApp, POI newPoi, Marker marker) {
		
		if (myApp.currentFileName != null) {
			
			DbHelper dbHelper = new DbHelper(context, myApp.currentFileName, "Static saveNewPoiToDb", null);
			String fileID = dbHelper.getFileIdForFileName();
			
			SQLiteDatabase dbWrite = dbHelper.getWritableDatabase();
			
			if (!dbWrite.isOpen() && !dbWrite.isDbLockedByCurrentThread()) {

				dbWrite.close();
				dbWrite = dbHelper.getWritableDatabase();
			}
			
			ContentValues values = new ContentValues();
			// The id arrives as a string and goes into an INTEGER column, where affinity stores it
			// as a number.
			values.put(C_POI_FILES_ID_1, fileID);
			values.put(C_POI_NAME_2, newPoi.name);
			values.put(C_POI_SNIPPET_3, newPoi.snippet);
			values.put(C_POI_LAT_4, newPoi.lat);
			values.put(C_POI_LNG_5, newPoi.lng);
			values.put(C_MARKER_NAME_6, newPoi.icon);
			// New POIs are saved already flagged as shown on the map.
			values.put(C_IS_MARKER_7, 1);

			// The counter is raised inside SQL, so no value is read into Java and written back.
			String sqlUpdateCount =  "UPDATE " + RECORD_COUNT_TABLE + " SET " + C_RECORD_COUNT + " = " + C_RECORD_COUNT + " + 1"
					+ " WHERE " + C_RECORD_COUNT_FILE_ID + " = '" +  fileID + "'";
		
//**************	
			Log.d(TAG, sqlUpdateCount);
//**************
			try {
				long poiID = dbWrite.insertWithOnConflict(POI_TABLE, null, values, SQLiteDatabase.CONFLICT_FAIL);
				
				newPoi.id = poiID;
				myApp.addNewPoiToMemory(newPoi, marker);

				dbWrite.execSQL(sqlUpdateCount);

//******
				Log.d(TAG, "New Poi added");
//******
				
			} catch (Exception e) {
//**********
				Log.d(TAG, "Add POI Exception: " + e.toString());
//**********
			}
			dbWrite.close();
			dbHelper.close();
		}
		
	}
	
	
	
	/**
	 * poiIndex indexes MyApplication's in-memory list, and that POI's id selects the database row.
	 * The method deletes the row, lowers the counter, finds the matching marker and then removes
	 * both from memory. It returns true only when every step completed.
	 */
	public static Boolean deletePOIandMarkerFromDB(Context context, MyApplication myApp, int poiIndex) {
		
		Boolean deleted = false;
		
		if (myApp.currentFileName != null) {
				
				DbHelper dbHelper = new DbHelper(context, myApp.currentFileName, "Static deletePOIandMarkerFromDB", null);
				String fileID = dbHelper.getFileIdForFileName();
				
				
				SQLiteDatabase dbWrite = dbHelper.getWritableDatabase();
				
				if (!dbWrite.isOpen() && !dbWrite.isDbLockedByCurrentThread()) {
					dbWrite.close();
					dbWrite = dbHelper.getWritableDatabase();
				}
				
	
				// Example: a POI with id 12 gives _id = 12.
				String whereClause = C_ID_0 + " = " + myApp.getPOI(poiIndex).id;
				
				String sqlUpdateCount =  "UPDATE " + RECORD_COUNT_TABLE + " SET " + C_RECORD_COUNT + " = " + C_RECORD_COUNT + " - 1"
						+ " WHERE " + C_RECORD_COUNT_FILE_ID + " = '" +  fileID + "'";
				
				try {
					
					dbWrite.delete(POI_TABLE, whereClause, null);

					dbWrite.execSQL(sqlUpdateCount);
					
					// The marker index has to be looked up before the memory removal, because the
					// lookup takes the POI that is about to be removed.
					int markerIndex = myApp.getMarkerIndex( myApp.getPOI(poiIndex) );
					
					myApp.deletePOIandMarkerFromMemory(poiIndex, markerIndex);
					
					deleted = true;
					
	//*************
					Log.d(TAG, "POI deleted");
	//*************					
				} catch (Exception e) {
	//***********
					Log.d(TAG, "Error deleting POI: " + e.toString());
	//***********
				}
				dbWrite.close();
				dbHelper.close();
			}
		
		return deleted;
	}
	
	
	/**
	 * Sets is_marker to 1 on the row with this id only; the counter and the in-memory lists are
	 * not changed.
	 */
	public static void markPOIAsMapped(Context context, MyApplication myApp, long poiID) {
        
        if (myApp.currentFileName != null) {
        	
        	DbHelper dbHelper = new DbHelper(context, myApp.currentFileName, "Static markPOIAsMapped", null);
        	
            SQLiteDatabase dbWrite = dbHelper.getWritableDatabase();
            
            if (!dbWrite.isOpen() && !dbWrite.isDbLockedByCurrentThread()) {
            	dbWrite.close();
            	dbWrite = dbHelper.getWritableDatabase();
            }
            

            ContentValues values = new ContentValues();
            values.put(C_IS_MARKER_7, 1);
                
            try {
            	String whereClause = C_ID_0 + " = " + poiID;
                
            	dbWrite.update(POI_TABLE, values, whereClause, null);
                
//************************            	
    			Log.d(TAG, "MARKED POI AS MAPPED");
//************************
                        
            } catch (Exception e) {
//************************
            	Log.d(TAG, "MARKED POI AS MAPPED EXCEPTION: " + e.toString());
//************************           	
            }

        	dbWrite.close();
			dbHelper.close();
		}
        
    }
	
	
	

	/**
	 * Writes the new title, snippet and icon to the row with this id. Afterwards only the name and
	 * snippet of the POI found through selectedMarker are updated in memory.
	 */
	public static void updatePOI(Context context, MyApplication myApp, Marker selectedMarker, long poiID, String enteredTitle,
			String enteredSnippet, String markerTitle) {
		
		
		if (myApp.currentFileName != null) {
			
				DbHelper dbHelper = new DbHelper(context, myApp.currentFileName, "Static updatePOI", null);
				
				SQLiteDatabase dbWrite = dbHelper.getWritableDatabase();
				
				if (!dbWrite.isOpen() && !dbWrite.isDbLockedByCurrentThread()) {
					dbWrite.close();
					dbWrite = dbHelper.getWritableDatabase();
				}
				
	
				ContentValues values = new ContentValues();
				values.put(C_POI_NAME_2, enteredTitle);
				values.put(C_POI_SNIPPET_3, enteredSnippet);
				values.put(C_MARKER_NAME_6, markerTitle);
				
				try {
					
					String whereClause = C_ID_0 + " = " + poiID;
					
					dbWrite.update(POI_TABLE, values, whereClause, null);
					
		//*************
					Log.d(TAG, "UPDATED POI");
		//*************					
		
					myApp.getPOI(selectedMarker).name = enteredTitle;
					myApp.getPOI(selectedMarker).snippet = enteredSnippet;

				} catch (Exception e) {
		//***********			
					Log.d(TAG, "UPDATE POI EXCEPTION: " + e.toString());
		//***********			
				}
				dbWrite.close();
				dbHelper.close();
			}
		
	}
	
	

	/**
	 * Memory is cleared first in every case. Then, if the current file exists, every poi_table row
	 * with is_marker 1 is reset to 0, in all files since there is no files_id filter.
	 */
	public static void clearAllPoisFromMemory(Context context, MyApplication myApp) {
	
		myApp.clearPoisFromMemory();
		
		if (myApp.currentFileName != null && DbHelper.isFileExists(context, myApp.currentFileName)) {
				
				DbHelper dbHelper = new DbHelper(context,  myApp.currentFileName, "Static clearAllPoisFromMemory", null);
				SQLiteDatabase dbWrite = dbHelper.getWritableDatabase();
				
				if (!dbWrite.isOpen() && !dbWrite.isDbLockedByCurrentThread()) {
					dbWrite.close();
					dbWrite = dbHelper.getWritableDatabase();
				}
				
				
				
				dbWrite.beginTransaction();
				
				String sqlUpdate = "UPDATE " + POI_TABLE +  " SET " + C_IS_MARKER_7 + " = '0' WHERE " + C_IS_MARKER_7 + " = '1'";
				
				try {
					dbWrite.execSQL(sqlUpdate);

				} catch (Exception e) {
	//******************************************************
					Log.d(TAG, "Clear ALL POIS EXCEPTION: " + e.toString());
	//******************************************************
				}
				// Marked successful even after a caught exception, so the transaction always
				// commits whatever the update managed to do.
				dbWrite.setTransactionSuccessful();
				dbWrite.endTransaction();
				
				dbWrite.close();
			dbHelper.close();
				
	//******************************************************
				Log.d(TAG, "Old file cleared from Memory.");
	//******************************************************
			}
	}
	
	
	
	/**
	 * Returns every POI of the current file, or an empty list when there are none or the query
	 * throws. currentFileName must be non-null, because the constructor calls replaceAll on it.
	 */
	public static ArrayList<POI> getAllPOIs(Context context, MyApplication myApp, String classMethodeName ) {
		
		String sql;
		
		ArrayList<POI> poisList = new ArrayList<POI>();
		
		DbHelper dbHelper = new DbHelper(context, myApp.currentFileName, classMethodeName , null);
		String fileID = getFileIdForFileName(myApp.currentFileName, context);
		
		SQLiteDatabase dbRead = dbHelper.getReadableDatabase();
		
		if (!dbRead.isOpen() && !dbRead.isReadOnly() ) {

			dbRead.close();
			dbRead = dbHelper.getReadableDatabase();
		}
		
		// The quoted id, for example '4', is compared with an INTEGER column; SQLite applies
		// numeric affinity to the text, so it matches 4.
		sql = "SELECT * FROM " + POI_TABLE + " WHERE " + C_POI_FILES_ID_1 + " = '" + fileID + "'";  

		try {
			
			Cursor cursor = dbRead.rawQuery(sql, null);
			Log.d(TAG, String.valueOf(cursor.getCount()) );
			Boolean isMarker = false;
			
			if (cursor.moveToFirst()) {
				do {
					// Any non-zero stored flag counts as a marker, so only 0 maps to false.
					if (cursor.getInt(7) == 0) {
						isMarker = false;
					} else {
						isMarker = true;
					}
						
						POI poi = new POI(
								cursor.getInt(0),		//incremental PK id
								cursor.getString(2),		//poi_name
								cursor.getString(3),		//poi_snippet
								cursor.getDouble(4),		//poi_lat
								cursor.getDouble(5),		//poi_long
								cursor.getString(6),		//poi_marker
								isMarker);							//is_marker
						poisList.add(poi);
				} while (cursor.moveToNext());
			}
			cursor.close();
			
			
		} catch (Exception e) {
//**************			
			Log.d(TAG, "getAllPOIs exception: " + e.toString());
//**************
		}
		
		dbRead.close();
		
		dbHelper.close();
		
		return poisList;
	}
	

	
	/**
	 * Matches names containing likeText, which SQLite's LIKE does without regard to ASCII case. If
	 * more than Max_Results rows match, it returns an empty list with the total; otherwise the
	 * list and its size.
	 */
	public static ResultsReturnedSearch getPOIsNameLike(Context context, MyApplication myApp, String likeText, String classMethodeName, int Max_Results) {

		String sql;
		
		ArrayList<POI> poiList = new ArrayList<POI>();
		
		DbHelper dbHelper = new DbHelper(context, myApp.currentFileName, classMethodeName , null);
		
		String fileId = dbHelper.getFileIdForFileName();
		
		SQLiteDatabase dbRead = dbHelper.getReadableDatabase();
		
		if (!dbRead.isOpen() && !dbRead.isReadOnly() ) {

			dbRead.close();
			dbRead = dbHelper.getReadableDatabase();
		}
		
		Log.d(TAG, "charText contains ,: " + likeText.contains(","));
		
		sql =  String.format("SELECT * FROM %s WHERE %s = '%s' AND %s LIKE ?", 
    			POI_TABLE, C_POI_FILES_ID_1, fileId, C_POI_NAME_2);


		Log.d(TAG, sql);

		int count = 0;

try {
			
			// The wildcards are added around the bound text; % or _ typed by the user still act as
			// wildcards because they are not escaped.
			Cursor cursor = dbRead.rawQuery(sql, new String[] {"%" + likeText + "%"});
			Log.d(TAG, String.valueOf(cursor.getCount()) );
			
		
			// Example: Max_Results 50 with 73 matches returns no POIs and a count of 73; with 20
			// matches it returns 20 POIs and a count of 20.
			if ( cursor.getCount() > Max_Results ) {
				
				ResultsReturnedSearch resultsReturned = new ResultsReturnedSearch( poiList, cursor.getCount() );
				cursor.close();
				dbRead.close();
				dbHelper.close();
				return resultsReturned;
			}
			
			
			Boolean isMarker = false;
			
			if (cursor.moveToFirst()) {
				do {
					if (cursor.getInt(7) == 0) {
						isMarker = false;
					} else {
						isMarker = true;
					}

					POI poi = new POI(
							cursor.getInt(0),		//incremental PK id
							cursor.getString(2),		//poi_name
							cursor.getString(3),		//poi_snippet
							cursor.getDouble(4),		//poi_lat
							cursor.getDouble(5),		//poi_long
							cursor.getString(6),		//poi_marker
							isMarker);
					poiList.add(poi);
					
					count++;
				} while (cursor.moveToNext());
			}
			cursor.close();
		} catch (Exception e) {
		
//**************			
			Log.d(TAG, "getPOIsNameLike exception: " + e.toString());
//**************
			}
		
		dbRead.close();
			
		dbHelper.close();
		
		
		ResultsReturnedSearch resultsReturned = new ResultsReturnedSearch( poiList, count );
		
		return resultsReturned;
	}
	
	
	
	
	/**
	 * Same flow and result rule as getPOIsNameLike, but it matches against the snippet column.
	 */
	public static ResultsReturnedSearch getPOIsSnippetLike(Context context,  MyApplication myApp, String likeText, String classMethodeName, final int Max_Results) {
		
		String sql;

		ArrayList<POI> poiList = new ArrayList<POI>();
		
		DbHelper dbHelper = new DbHelper(context, myApp.currentFileName, classMethodeName , null);
		String fileId = dbHelper.getFileIdForFileName();

		SQLiteDatabase dbRead = dbHelper.getReadableDatabase();
		
		if (!dbRead.isOpen() && !dbRead.isReadOnly() ) {

			dbRead.close();
			dbRead = dbHelper.getReadableDatabase();
		}

		Log.d(TAG, "charText contains ,: " + likeText.contains(","));
		
		sql =  String.format("SELECT * FROM %s WHERE %s = '%s' AND %s LIKE ?", 
    			POI_TABLE, C_POI_FILES_ID_1, fileId, C_POI_SNIPPET_3);
		
		Log.d(TAG, sql);
		
		int count = 0;

try {
			
			Cursor cursor = dbRead.rawQuery(sql, new String[] {"%" + likeText + "%"});

			Log.d(TAG, String.valueOf(cursor.getCount()) );
			
			if ( cursor.getCount() > Max_Results ) {
				
				ResultsReturnedSearch resultsReturned = new ResultsReturnedSearch( poiList, cursor.getCount() );
				cursor.close();
				dbRead.close();
				dbHelper.close();
				return resultsReturned;
			}
			
			
			Boolean isMarker = false;
			
			if (cursor.moveToFirst()) {
				
				do {
					if (cursor.getInt(7) == 0) {
						isMarker = false;
					} else {
						isMarker = true;
					}

					POI poi = new POI(
							cursor.getInt(0),		//incremental PK id
							cursor.getString(2),		//poi_name
							cursor.getString(3),		//poi_snippet
							cursor.getDouble(4),		//poi_lat
							cursor.getDouble(5),		//poi_long
							cursor.getString(6),		//poi_marker
							isMarker);
					poiList.add(poi);
					
					count++;
				} while (cursor.moveToNext());
			}
			cursor.close();
		} catch (Exception e) {
//**************			
			Log.d(TAG, "getPOIsNameLike exception: " + e.toString());
//**************
			}
		dbRead.close();

		dbHelper.close();

		
		ResultsReturnedSearch resultsReturned = new ResultsReturnedSearch( poiList, count );
		
		return resultsReturned;
	}
	
	
	
	/**
	 * Same result rule as the other searches, matching either the name or the snippet; a row that
	 * matches both is still returned once.
	 */
	public static ResultsReturnedSearch getPOIsNameOrSnippetLike(Context context, MyApplication myApp,
			String likeText, String classMethodeName, final int Max_Results) {
		
		String sql;

		ArrayList<POI> poiList = new ArrayList<POI>();
		
		DbHelper dbHelper = new DbHelper(context, myApp.currentFileName, classMethodeName , null);
		String fileId = dbHelper.getFileIdForFileName();

		SQLiteDatabase dbRead = dbHelper.getReadableDatabase();
		
		if (!dbRead.isOpen() && !dbRead.isReadOnly() ) {

			dbRead.close();
			dbRead = dbHelper.getReadableDatabase();
		}
		
		Log.d(TAG, "charText contains ,: " + likeText.contains(","));
		
		// Wrapped once and bound to both placeholders, so the two conditions test the same
		// pattern.
		likeText = "%" + likeText + "%";

		sql =  String.format("SELECT * FROM %s WHERE %s = '%s' AND (%s LIKE ? OR %s LIKE ?)", 
    			POI_TABLE, C_POI_FILES_ID_1, fileId, C_POI_NAME_2, C_POI_SNIPPET_3);

		Log.d(TAG, sql);
		
		int count = 0;

try {
			Cursor cursor = dbRead.rawQuery(sql, new String[] {likeText, likeText});
			Log.d(TAG, String.valueOf(cursor.getCount()) );
			
			if ( cursor.getCount() > Max_Results ) {
				
				ResultsReturnedSearch resultsReturned = new ResultsReturnedSearch( poiList, cursor.getCount() );
				cursor.close();
				dbRead.close();
				dbHelper.close();
				return resultsReturned;
			}
			
			
			Boolean isMarker = false;
			
			if (cursor.moveToFirst()) {
				
				do {
					if (cursor.getInt(7) == 0) {
						isMarker = false;
					} else {
						isMarker = true;
					}

					POI poi = new POI(
							cursor.getInt(0),		//incremental PK id
							cursor.getString(2),		//poi_name
							cursor.getString(3),		//poi_snippet
							cursor.getDouble(4),		//poi_lat
							cursor.getDouble(5),		//poi_long
							cursor.getString(6),		//poi_marker
							isMarker);
					poiList.add(poi);
					
					count++;
				} while (cursor.moveToNext());
			}
			cursor.close();
		} catch (Exception e) {
//**************			
			Log.d(TAG, "getPOIsNameLike exception: " + e.toString());
//**************
			}
		dbRead.close();

		dbHelper.close();

		
		ResultsReturnedSearch resultsReturned = new ResultsReturnedSearch( poiList, count );
		
		return resultsReturned;
	}
	
	
	//record count for the application's current file
	public static int getFileRecordCount(Context context, MyApplication myApp, String classMethodeName) {
		
		// Returns the stored counter for the current file, not a live count of its rows, or -1
		// when there is no counter row or the query fails.
		DbHelper dbHelper = new DbHelper(context, myApp.currentFileName, classMethodeName , null);
		String fileId = dbHelper.getFileIdForFileName();

		SQLiteDatabase dbRead = dbHelper.getReadableDatabase();
		
		if (!dbRead.isOpen() && !dbRead.isReadOnly() ) {

			dbRead.close();
			dbRead = dbHelper.getReadableDatabase();
		}
		
		
		String sql = "SELECT " + C_RECORD_COUNT + " FROM " + RECORD_COUNT_TABLE + " WHERE " + C_RECORD_COUNT_FILE_ID + " = '" +  fileId + "'";
//****
		Log.d(TAG, sql);
//****			
		int count = -1;
		
		try {
			Cursor cursor = dbRead.rawQuery(sql, null);
			
			if ( cursor.moveToFirst() ) {
				count = cursor.getInt(0);
			}
			cursor.close();
			
		} catch (Exception e) {
//**********
            Log.d(TAG, "getFileRecordCount exception: " + e.toString());
//**********			
		}
		
		dbRead.close();
			
		return count;
	}
	
}

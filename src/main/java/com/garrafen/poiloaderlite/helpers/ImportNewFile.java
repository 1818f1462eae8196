/*
 * Imports a CSV file of points into a newly created stored file. importFile is the entry point and
 * runs at most once per instance: fileRowCount counts newlines to size the progress dialog, then
 * calls importPOIFile. importPOIFile creates the file record, inserts rows into poi_table inside
 * one transaction, and then writes the loaded count into file_record_count. Results reach the UI
 * as Handler messages whose Bundle carries either a toast text and length, or IOException true and
 * the file path; fileReaderFailed reports whether the CSV file could not be read.
 */
package com.garrafen.poiloaderlite.helpers;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import au.com.bytecode.opencsv.CSVReader;

import com.garrafen.poiloaderlite.model.DbHelper;
import com.garrafen.poiloaderlite.model.Pins;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;

public class ImportNewFile {

	private static final String TAG = ImportNewFile.class.getSimpleName();
	boolean _running = false;
	int _count = 0;
	int _maxRead;
	private boolean fileReaderFailed = false;
	private ProgressDialog _progressDialog;
	private String _filePath;
	private Context _context;
	private String _newPOIFileName;
	private String _fileName;
	private String _userDefaultMarker;
	private Handler _myHandler;


	public ImportNewFile(Handler handler, Context context, int maxRead, ProgressDialog progressDialog, 
			String newPOIFileName, String filePath, String fileName, String defaultMarker) {

		_progressDialog = progressDialog;
		_myHandler = handler;
		_maxRead = maxRead;
		_context = context;
		_newPOIFileName = newPOIFileName;
		_filePath = filePath;
		_fileName = fileName;
		_userDefaultMarker = defaultMarker;
	}


	/**
	 * A failure while counting rows sets the failure flag, and importPOIFile is then never
	 * reached.
	 */
	public void importFile() {

		if (!_running){
			try {
				fileRowCount();
			} catch (IOException e) {
				fileReaderFailed = true;
				e.printStackTrace();
			}
			_running = true;
		}
	}


	/**
	 * Counts '\n' bytes, so a three-line file with a trailing newline gives 3 and one without it
	 * gives 2.
	 */
	private void fileRowCount() throws IOException {
		InputStream is = new FileInputStream(_filePath);
		byte[] c = new byte[8 * 1024];
		_count = 0;
		int readChars;
		// Count the newlines to size the progress dialog
		try {
			while ((readChars = is.read(c)) > 0) {
				for (int i = 0; i < readChars; i++) {
					if (c[i] == '\n')
						_count++;
				}
			}
		} catch (IOException e) {
			// The stream is closed before the error is rethrown to importFile.
			is.close();
			throw e;
		}
		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}


		importPOIFile();
	}


	/**
	 * Builds the same kind of toast message as doToastLong, but with Toast.LENGTH_SHORT.
	 */
	private void doToastShort(String message) {
		Message msg = new Message();
		Bundle bundle = new Bundle();

		bundle.putBoolean("IOException", false);
		bundle.putString("message", message);
		bundle.putInt("length", Toast.LENGTH_SHORT);

		msg.setData(bundle);
		_myHandler.sendMessage(msg);

	}


	private void doToastLong(String message) {
		Message msg = new Message();
		Bundle bundle = new Bundle();

		bundle.putBoolean("IOException", false);
		bundle.putString("message", message);
		bundle.putInt("length", Toast.LENGTH_LONG);

		msg.setData(bundle);
		_myHandler.sendMessage(msg);

	}


	public void importPOIFile() {

		try {
			_progressDialog.setMax(_count);
			_progressDialog.show();
		} catch (Exception e) {
			doToastLong("Caught exception while dinking with progressDialog");
		}

		DbHelper dbHelper = new DbHelper(_context, _newPOIFileName, "ImportNewFile.importPOIFile()", null);

		int newFileId = 0;

		try {
			// The new file id comes back as a long and is cast to int; if creation throws, the
			// method returns before any transaction is opened.
			newFileId = (int) dbHelper.createNewFile();
		} catch (Exception e) {
			doToastLong("There was an error while trying to create table: " + _newPOIFileName + ". Import was canceled, please try again.");
			return;
		}

		SQLiteDatabase dbWrite = dbHelper.getWritableDatabase();
		// All inserts share this transaction; they are kept only if setTransactionSuccessful below
		// is reached before endTransaction.
		dbWrite.beginTransaction();
		String sql = "INSERT INTO " + "poi_table"
				+ " (files_id, poi_name, poi_snippet, poi_lat, poi_long, poi_marker, is_marker) VALUES (?,?,?,?,?,?,?)";
		// The statement is compiled once and rebound for each row, and each bind overwrites the
		// value from the previous row.
		SQLiteStatement stmt = dbWrite.compileStatement(sql);

		String lngText;
		String latText;
		String poiName;
		String poiSnippet;
		String markerString;

		String[] nextLine;

		Pins pins = new Pins(_context);
		CSVReader reader = null;

		Log.d(TAG, _filePath);

		try {
			reader = new CSVReader(new FileReader(_filePath));
		} catch (FileNotFoundException e) {
			// A missing file sets the flag that callers read through fileReaderFailed.
			fileReaderFailed = true;
			e.printStackTrace();
		}

		_count = 0;

		double lat;
		double lon;

		try {
			while ((nextLine = reader.readNext()) != null) {

				// nextLine[] is an array of values from the line
				try {
					// Short rows fall back to defaults, so "12.5,41.9" is stored with the name "No
					// Name...", the snippet "No Info..." and the default marker.
					lngText = nextLine[0];
				} catch (Exception e1) {
					lngText = "1";
				}

				try {
					latText = nextLine[1];
				} catch (Exception e1) {
					latText = "1";
				}

				try {
					poiName = nextLine[2];
				} catch (Exception e1) {
					poiName = "No Name...";
				}

				try {
					poiSnippet = nextLine[3];
				} catch (Exception e1) {
					poiSnippet = "No Info...";
				}

				// The marker column is used only when the row has exactly five fields and Pins
				// accepts the value as a drawable; otherwise the user's default marker is used.
				if (nextLine.length == 5) {

					if (pins.isDrawable(nextLine[4])) {

						try {
							markerString = nextLine[4];

						} catch (Exception e) {
							markerString = _userDefaultMarker;
						}

					} else {
						markerString = _userDefaultMarker;
					}

				} else {
					markerString = _userDefaultMarker;
				}

				// The first unparsable coordinate ends the whole loop, and the rows before it are
				// still committed; a header line such as "lng,lat,name" stops the import at 0
				// rows.
				try {
					lat = Double.parseDouble(latText);
					lon = Double.parseDouble(lngText);
				} catch (Exception e) {
					doToastShort("Could not parse value as decimal value");
					break;
				}

				// Coordinates are stored as the text of the parsed doubles, so "41.90" becomes
				// "41.9", and is_marker is always bound to 0.
				try {
					stmt.bindLong(1, newFileId);
					stmt.bindString(2, poiName);
					stmt.bindString(3, poiSnippet);
					stmt.bindString(4, String.valueOf(lat));
					stmt.bindString(5, String.valueOf(lon));
					stmt.bindString(6, markerString);
					stmt.bindLong(7, 0);
					stmt.execute();
					
				} catch (Exception e) {
					// A failed insert shows a toast and the loop continues; the row is still
					// counted below.
					doToastLong("Caught exception while putting values");

				}

				_count += 1;
				_progressDialog.setProgress(_count);

				// The transaction is committed and closed after the loop
				if (_count == _maxRead) {
					// _maxRead caps the number of rows; with 500 the loop stops right after the
					// 500th row is counted.
					break;
				}


			}

			// The toast depends on the count: 0 rows gives the bad-structure message, fewer than
			// _maxRead gives plain success, and exactly _maxRead gives the limited-load message.
			if (_count > 0 && _count < _maxRead) {
				doToastLong("File: " + _fileName + " successfully imported... \n" + _count 
						+ " point(s) were loaded...");

			} else if (_count == _maxRead) {
				doToastLong("File: " + _fileName + " successfully imported... \n Only " + _count 
						+ " point(s) were loaded due system memory limits...");

			} else {
				doToastLong("New File or bad file structure\n" + "File: " + _fileName + " imported... \n" + _count + " points.");

			}

			dbWrite.setTransactionSuccessful();

		} catch (IOException e) {

			// A read error sends IOException true and the file path in place of a toast text.
			Message msg = new Message();
			Bundle bundle = new Bundle();

			bundle.putBoolean("IOException", true);
			bundle.putString("filePath", _filePath);

			msg.setData(bundle);
			_myHandler.sendMessage(msg);

			e.printStackTrace();
			// The inserts roll back, so the file keeps no records.
			_count = 0;
		}

		try {
			reader.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Without the earlier setTransactionSuccessful call, this rolls back every insert made in
		// the loop.
		dbWrite.endTransaction();

		// Runs after the transaction has ended, recording the final _count (0 after a read error)
		// against the new file id.
		String updateCountSQL = "UPDATE " + "file_record_count" + " SET record_count = " + _count 
				+ " WHERE " + "record_count_table_name" + " = '" + newFileId + "'";

		// This update runs outside the rolled-back transaction, so it is kept even when the
		// inserts are not; it matches record_count_table_name against the new file id as text.
		dbWrite.execSQL(updateCountSQL);
		dbWrite.close();
		dbHelper.close();

	}


	/**
	 * True after a failure to count rows or a missing CSV file; an error later in reading shows up
	 * only as a Handler message.
	 */
	public boolean fileReaderFailed() {

		return fileReaderFailed;
	}

}

/*
 * Writes every point of one stored file to a CSV file in a folder on external storage, with
 * progress shown in a dialog the caller supplies. exportFile is the entry point and runs the
 * export at most once per instance. exportPOIFile looks up the file id through DbHelper, reads
 * that id's rows from poi_table and writes one CSV line per row. Any write failure is recorded in
 * a flag that callers read through fileWriterFailed once the export has returned.
 */
package com.garrafen.poiloaderlite.helpers;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import au.com.bytecode.opencsv.CSVWriter;

import com.garrafen.poiloaderlite.model.DbHelper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class ExportFile {

	private static final String TAG = ExportFile.class.getSimpleName();
	boolean _running = false;
	int _count = 0;
	int _maxRead;
	private boolean fileWriterFailed = false;
	private ProgressDialog _progressDialog;
	private String _fileName;
	private String _exportFileName;
	private Context _context;
	private Handler _myHandler;
	private static final String EXPORT_FILE_PATH = Environment.getExternalStorageDirectory().toString() + "/POILoaderExport/" ;


	public ExportFile(Handler handler, Context context, ProgressDialog progressDialog, 
			String exportFileName, String fileName) {

		_progressDialog = progressDialog;
		_myHandler = handler;
		_context = context;
		_fileName = fileName;
		_exportFileName = exportFileName;

	}


	public void exportFile() {

		// _running is set even when the export throws, so a second call on the same instance does
		// nothing.
		if (!_running){
			try {
				exportPOIFile();
			} catch (Exception e) {

				e.printStackTrace();
			}
			_running = true;
		}
	}


	/**
	 * Posts a Message whose Bundle carries the toast text and Toast.LENGTH_SHORT, with IOException
	 * set to false; the Handler's owner decides how to show it.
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
	

	private void exportPOIFile() {

		DbHelper dbHelper = new DbHelper(_context, _fileName, "ExportFile.exportPOIFile()", null);
		String fileId = dbHelper.getFileIdForFileName();

		SQLiteDatabase dbRead = dbHelper.getReadableDatabase();
		Cursor cursor = null;
		
		String csvFileName = _exportFileName + ".csv";
		Log.d(TAG, "File Name: " + csvFileName);
		Log.d(TAG, "File ID: " + fileId);
		
		String sql = "SELECT poi_long, "
				+ "poi_lat, "
				+ "poi_name, "
				+ "poi_snippet, "
				+ "poi_marker FROM poi_table "
				+ "WHERE files_id = '" + fileId + "'";

		cursor = dbRead.rawQuery(sql, null);
		
		try {
			// The dialog max is the row count, so setProgress(position + 1) ends at max; for 3
			// rows the progress goes 1, 2, 3.
			_progressDialog.setMax(cursor.getCount());
			_progressDialog.show();
		} catch (Exception e) {
		}
	
		File file = null;
		
		try {
			file = new File(EXPORT_FILE_PATH);
			// mkdir creates only the last folder level, and only when the path is neither a
			// directory nor an existing file.
			if (!file.isDirectory() && !file.exists() ) {
				file.mkdir();
			}
		} catch (Exception e) {
			
		}
		
		file = new File( EXPORT_FILE_PATH + csvFileName );
		
		CSVWriter writer = null;
		double lng;
		double lat;
		try {
		    writer = new CSVWriter( new FileWriter(file));
		    try {
				// An empty result skips the loop, but the FileWriter has already created the file,
				// so an empty CSV is left behind.
				if (cursor.moveToFirst()) {
					do {
						lng = cursor.getDouble(0);
						lat = cursor.getDouble(1);

						// Column order follows the SELECT indexes 0 to 4, longitude first, the
						// same order the importer reads back.
						String coords [] = { String.valueOf(lng), 
								String.valueOf(lat),
								cursor.getString(2),
								cursor.getString(3),
								cursor.getString(4)
						};

					    writer.writeNext( coords );
					    _progressDialog.setProgress(cursor.getPosition() + 1);


					} while (cursor.moveToNext());
				}
				
				dbRead.close();
			    writer.close();
			} catch (Exception e) {
				dbRead.close();
				fileWriterFailed = true;
				try {
					writer.close();
				} catch (IOException e2) {
					e2.printStackTrace();
				}
			}
		
		} catch (IOException e) {
			e.printStackTrace();
			dbRead.close();
			fileWriterFailed = true;
		}
		// The cursor is closed on every path that reaches the end of the method.
		cursor.close();
	}
	
	
	public boolean fileWriterFailed() {
		Log.d(TAG, "File Writer Failed: " + fileWriterFailed);
		return fileWriterFailed;
	}
	
}

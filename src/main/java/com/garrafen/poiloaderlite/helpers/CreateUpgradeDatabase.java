/*
 * Runs the database open step on a background thread while a spinner dialog blocks the screen.
 * AsyncTask calls onPreExecute first on the UI thread, so the dialog exists before any progress
 * update arrives. doInBackground then opens the writable database through a DbHelper that is
 * handed this task. onProgressUpdate and onPostExecute also run on the UI thread; the first
 * updates the dialog and the second dismisses it.
 */
package com.garrafen.poiloaderlite.helpers;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.garrafen.poiloaderlite.R;
import com.garrafen.poiloaderlite.model.DbHelper;

@SuppressWarnings("deprecation")
public class CreateUpgradeDatabase extends AsyncTask<Void, String, Void> {
	
	private static final String TAG = CreateUpgradeDatabase.class.getSimpleName();

	private Context _context;
	private ProgressDialog _onUpgradeProgressDialog;


	public CreateUpgradeDatabase(Context context) {
		_context = context;
	}


	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		_onUpgradeProgressDialog = new ProgressDialog(_context);
		_onUpgradeProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		_onUpgradeProgressDialog.setTitle("Upgading Database");
		_onUpgradeProgressDialog.setMessage("Please wait.");
		_onUpgradeProgressDialog.setIcon(R.drawable.ic_launcher);
		// Not cancelable, so the dialog stays up until onPostExecute dismisses it.
		_onUpgradeProgressDialog.setCancelable(false);
		_onUpgradeProgressDialog.show();
		Log.d(TAG, "Dialog Shown");

	}


	@Override
	protected Void doInBackground(Void... params) {
		
		Log.d(TAG, "Fist DBHelper");
		// The helper receives this task itself as its last argument, next to a caller label.
		DbHelper dbHelper = new DbHelper(_context, "1", "CreateUpgradeDatabase.doInBackground()", CreateUpgradeDatabase.this);
		
		
		Log.d(TAG, "Before Try");
				
		try {
			Log.d(TAG, "After Try");
			// The returned database is not kept; only opening it matters here, and the helper is
			// closed right after.
			dbHelper.getWritableDatabase();	
			Log.d(TAG, "After getWritableDatabase()");
			dbHelper.close();
			
		} catch (Exception e) {
			// Exceptions are logged and swallowed, so the task still finishes normally and
			// onPostExecute still dismisses the dialog.
			Log.e(TAG, "createUpgradeDB getWritableDatabase exception: " + e.toString());
			Log.e(TAG, e.toString());
			e.printStackTrace();
			dbHelper.close();
		}
		
		return null;
	}



	@Override
	protected void onProgressUpdate(String... param) {

		// param[0] = progress, param[1] = max, param[2] = message
		_onUpgradeProgressDialog.setProgress(Integer.parseInt(param[0]));

		// Progress is always set from the first value; max and message change only when exactly
		// three values arrive, e.g. ("5", "20", "Copying") gives 5 of 20.
		if (param.length == 3) {
			_onUpgradeProgressDialog.setMax(Integer.parseInt(param[1]));
			_onUpgradeProgressDialog.setMessage(param[2]);
		}
	}


	@Override
	protected void onPostExecute(Void result) {
		_onUpgradeProgressDialog.dismiss();
	}

	
}

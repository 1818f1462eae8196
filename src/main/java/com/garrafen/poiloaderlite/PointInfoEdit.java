/*
 * Lets the user change the name, description and pin icon of one POI chosen by an index extra,
 * then writes the change to the database and to the map marker held by the application object. The
 * loaded title and snippet are kept in fields so that checkForChanges and savePOI can compare them
 * with the edit boxes, and markerChanged compares the spinner selection with the POI's icon.
 * finish() is overridden to go through checkForChanges until _checkedforchanges is set, so each
 * path that really closes the screen sets that flag first.
 */
package com.garrafen.poiloaderlite;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.model.Marker;
import com.garrafen.poiloaderlite.model.DbHelper;
import com.garrafen.poiloaderlite.model.POI;
import com.garrafen.poiloaderlite.model.Pins;

public class PointInfoEdit extends SherlockFragmentActivity {
	private static final String TAG = PointInfoEdit.class.getSimpleName();
	MyApplication myApp;
	public Spinner _pinSpinner;
	public Pins _pins;
	EditText txtName, txtSnippet;
	int _poiIndex;
	String _title, _snippet;
	double _navLat, _navLong;
	/**
	 * Gate for finish(): while false, finish() only asks about unsaved changes; each finish() call
	 * in this class that must close the screen sets it to true just before.
	 */
	boolean _checkedforchanges = false;
	private AdView _adView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// show the point information
        setContentView(R.layout.point_info_edit);
        
     // Look up the AdView as a resource and load a request.
        try{
        	_adView = (AdView) this.findViewById(R.id.adView);
        	AdRequest adRequest = new AdRequest.Builder().addTestDevice("0149C1C00F00E004").addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
        	_adView.loadAd(adRequest);
        } catch(Exception e){
        	Toast.makeText(this, "Error loading Ad", Toast.LENGTH_LONG).show();
        }
        
        // Set the ActionBar
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.ab_bg_gray));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true); // this puts the home arrow in the action bar
        getSupportActionBar().setTitle(R.string.poi_info_edit); // set the actionbar title
        
        myApp = ((MyApplication) this.getApplicationContext());
        _pins = myApp.pins;
		_pinSpinner = (Spinner) findViewById(R.id.pin_spinner_point_edit);
		// create a custom adapter based on the built in SpinnerAdapter
		MyCustomAdapter adapter = new MyCustomAdapter(this, R.layout.spinner_pin_row_layout, _pins.pinNamesArray);
		_pinSpinner.setAdapter(adapter);
        
        txtName = (EditText) this.findViewById(R.id.editTextName);
        txtSnippet = (EditText) this.findViewById(R.id.editTextInfo);
		
		// Get the POI index from the intent
     	Intent intent = getIntent();
     	_poiIndex = intent.getIntExtra(this.getString(R.string.poiIndex), -2147483647);
     	
     	if(_poiIndex == -2147483647){
     		_title = "Error getting point data";
     		_snippet = "Error getting point data";
     		_navLat = 1;
     		_navLong = 1;
     		// There is no POI to edit: close as the branch below does.
     		_checkedforchanges = true;
     		PointInfoEdit.this.finish();
     		return;
     	} else{
     		try{
     			Log.d(TAG, "Try get poi info");
     			_title = myApp.getPOI(_poiIndex).name;
     	     	// Same "<br>" to "\n" conversion as in PointInfo; savePOI converts back before
     	     	// writing.
     	     	_snippet = myApp.getPOI(_poiIndex).snippet.replace("<br>", "\n");
     	     	_navLat = myApp.getPOI(_poiIndex).lat;
     	     	_navLong = myApp.getPOI(_poiIndex).lng;
     	     	Log.d(TAG, "Try get poi info");
     		} catch(Exception e){
     			Log.d(TAG, "onCreate myApp.currentFileName: "+myApp.currentFileName);
	     		_title = "POI was closed by the Android OS.";
	     		_snippet = "";
	     		_navLat = 1;
	     		_navLong = 1;
	     		// set this to true so as to avoid asking unwanted questions about changes to the POI
	     		_checkedforchanges = true;
	     		// close this activity so the user can reload the activity
		     	PointInfoEdit.this.finish();
		     	return;
     		}
     		
     	}
     	
        // _title and _snippet keep the loaded values, so later comparisons detect edits against
        // these values rather than against the database.
        txtName.setText(_title);
        txtSnippet.setText(_snippet);
        
        setPinSpinner();
	}
	
	public class MyCustomAdapter extends ArrayAdapter<String> {
        public MyCustomAdapter(Context context, int textViewResourceId, String[] objects) {
             super(context, textViewResourceId, objects);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
             return getCustomView(position, convertView, parent);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
             return getCustomView(position, convertView, parent);
        }
        
        /**
         * Each call inflates a fresh row instead of reusing convertView, and gives it the pin name
         * with that pin's drawable on its left; the closed spinner and its drop-down list both use
         * this.
         */
        public View getCustomView(int position, View convertView, ViewGroup parent) {

             super.getView(position, convertView, parent);

             LayoutInflater layoutInflater = getLayoutInflater();
             View row = layoutInflater.inflate(R.layout.spinner_pin_row_layout, parent, false);
             TextView label = (TextView) row.findViewById(R.id.pin_name);
             if (label != null) {
                  label.setText(_pins.shownNames.get(position));
                  Log.d(TAG, _pins.shownNames.get(position));
             }
             label.setCompoundDrawablesWithIntrinsicBounds(_pins.shownNameIndextoDrawable.get(position), null, null, null);
             return row;
        }
   }
	
	@Override
	protected void onResume(){
		super.onResume();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.layout.point_info_edit_options_menu, menu);
        return true;
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        	// Respond to the action bar's Up/Home button
        	case android.R.id.home:
        		// checkForChanges always returns true, which marks the Up event as handled; it
        		// closes the screen directly or after the save dialog.
        		return this.checkForChanges();
        }
    	return super.onOptionsItemSelected(item);
    }
	
	public boolean checkForChanges(){
		// check for changes - prompt the user to save changes
		Log.d(TAG, "Check for changes.");
		// A change is any difference in the name text, the description text or the chosen pin;
		// only then is the user asked, otherwise the screen closes at once.
		if(!_title.equals(txtName.getText().toString()) || !_snippet.equals(txtSnippet.getText().toString()) || markerChanged()){
			Log.d(TAG, "Check for changes in if.");
			AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
			alertbox.setCancelable(true);
			alertbox.setTitle("Save changes?");
			alertbox.setIcon(R.drawable.content_save);
			alertbox.setMessage(getString(R.string.point_edit_alert1)+"\n\n"+getString(R.string.point_edit_alert2));
			// "No" discards the edits; setting the flag first lets the overridden finish() close
			// the activity instead of calling back into this method.
			alertbox.setNeutralButton(R.string.no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					PointInfoEdit.this._checkedforchanges = true;
					PointInfoEdit.this.finish(); // finish on no is ok, user does not want to save changes
				}
			});
			alertbox.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Log.d(TAG, "Yes Clicked.");
					savePOI();
					// mark as checked so finish() closes the activity without asking again
					_checkedforchanges = true;
					PointInfoEdit.this.finish();
				}
			});
			alertbox.show();
		} else{
			Log.d(TAG, "Check for changes in else.");
			_checkedforchanges = true;
			PointInfoEdit.this.finish();
		}
		return true;
	}
	
	public void setPinSpinner(){
		int i = 0;
		// The POI's stored icon name is looked up in shownNames to find the spinner row to
		// preselect.
		i = _pins.shownNames.indexOf(myApp.getPOI(_poiIndex).icon);
		_pinSpinner.setSelection(i);
	}
	
	@Override
    public void finish(){
        // Back presses and any other finish() call come here; without the flag, a finish() from
        // inside checkForChanges would run the check again instead of closing.
        if(!_checkedforchanges){
         	// check for changes - prompt the user to save changes
         	this.checkForChanges();
         } else{
        	super.finish();
         }
    }
	
	public void savePOIButton(MenuItem mi){
		this.savePOI();
	}
	
	public void savePOI(){
		// save the point info
		Marker marker = myApp.getMarker(myApp.getMarkerIndex(myApp.getPOI(_poiIndex)));
		POI poi = myApp.getPOI(marker);
		if(!_title.equals(txtName.getText().toString()) || !_snippet.equals(txtSnippet.getText().toString()) || markerChanged()){
			Log.d(TAG, _pinSpinner.getSelectedItem().toString());
			// Newlines typed by the user are stored as "<br>", the form that the load code turns
			// back into line breaks.
			DbHelper.updatePOI(this, myApp, marker, poi.id, txtName.getText().toString(), txtSnippet.getText().toString().replace("\n", "<br>"), _pinSpinner.getSelectedItem().toString());
			marker.setTitle(txtName.getText().toString());
			marker.setSnippet(txtSnippet.getText().toString());
			poi.icon = _pinSpinner.getSelectedItem().toString();
			// changedBuffer collects markers edited in this session; the contains check keeps each
			// marker in it once, even after several saves.
			if(!myApp.changedBuffer.contains(marker)){
	 			myApp.changedBuffer.add(marker);
	 		}
			Toast.makeText(getApplicationContext(), "Successfull...", Toast.LENGTH_SHORT).show();
			_checkedforchanges = true;
			PointInfoEdit.this.finish();
		} else{
			Toast.makeText(getApplicationContext(), "No changes have been made to save.", Toast.LENGTH_SHORT).show();
		}
	}
	
	public Boolean markerChanged(){
		Log.d(TAG, "POI Icon: "+myApp.getPOI(_poiIndex).icon);
		Log.d(TAG, "pinSpinner selected: "+_pinSpinner.getSelectedItem().toString());
		// True when the spinner's selected text differs from the POI's icon name; the selected
		// item is the adapter's string at that row, taken from pinNamesArray.
		return _pinSpinner.getSelectedItem().toString().equals(myApp.getPOI(_poiIndex).icon) ? false : true;
	}
	
	@Override
	public void onDestroy(){
		Log.d(TAG, "POI Loader PointInfoEdit Activity onDestroy() called.");
		super.onDestroy();
	}

}

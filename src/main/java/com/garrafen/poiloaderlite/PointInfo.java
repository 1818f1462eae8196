/*
 * Shows one point of interest, picked by an index extra from the shared application object: its
 * name, its description, and its coordinates in decimal degrees and in degree-minute form.
 * onCreate binds the views and fills them, and onResume reads the POI again so that edits made in
 * PointInfoEdit appear on return. Menu handlers copy the coordinates, open a geo: intent, start
 * PointInfoEdit with the same index, or delete the point after a confirmation dialog. A deletion
 * sets showMenu to false and rebuilds the menu so that actions on the deleted point disappear.
 */
package com.garrafen.poiloaderlite;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.garrafen.poiloaderlite.model.DbHelper;

public class PointInfo extends SherlockFragmentActivity{
	private static final String TAG = PointInfo.class.getSimpleName();
	private TextView txtName, txtSnippet, txtLong, txtLat, txtLongDm, txtLatDm;
	private String title, snippet, lng, lat, lngDm, latDm;
	private int _poiIndex;
	private double navLat, navLong;
	private AdView _adView;
	private MyApplication myApp;
	private boolean showMenu = true;
	
	// Shared Preferences key and file
    private SharedPreferences _sharedPreferences;
    private String SHARED_PREFERENCES = "preference_progress";
    private String WAZE_PREFERENCE = "waze_preference";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Initialize Shared Preferences
        _sharedPreferences = getSharedPreferences(SHARED_PREFERENCES, MODE_PRIVATE);
		
		// show the point information
        setContentView(R.layout.point_info);
        // Look up the AdView as a resource and load a request.
        try{
        	_adView = (AdView) this.findViewById(R.id.adView);
        	// The builder registers one fixed test device plus the emulator, so those get test
        	// ads; any failure here, including a missing AdView, only shows a toast and the screen
        	// still loads.
        	AdRequest adRequest = new AdRequest.Builder().addTestDevice("0149C1C00F00E004").addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
        	_adView.loadAd(adRequest);
        } catch(Exception e){
        	Toast.makeText(this, "Error loading Ad", Toast.LENGTH_LONG).show();
        }
        
        // Set the ActionBar
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.ab_bg_gray));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true); // this puts the home arrow in the action bar
        getSupportActionBar().setTitle(R.string.poi_info); // set the actionbar title
        
                
        myApp = (MyApplication) this.getApplicationContext();
        
        txtName = (TextView) this.findViewById(R.id.title);
        
        txtSnippet = (TextView) this.findViewById(R.id.snippet);
        txtSnippet.setMovementMethod(LinkMovementMethod.getInstance());
        
        txtLong = (TextView) this.findViewById(R.id.longitude);
        
        txtLat = (TextView) this.findViewById(R.id.latitude);
        
        txtLongDm  = (TextView) this.findViewById(R.id.lngdm);
        
        txtLatDm = (TextView) this.findViewById(R.id.latdm);
        
        // Get the POI index from the intent
     	Intent intent = getIntent();
     	// -2147483647 is the default returned when the intent carries no index extra, so it marks
     	// "no POI given"; onResume checks the same value.
     	_poiIndex = intent.getIntExtra(getString(R.string.poiIndex), -2147483647);
     	
     	if(_poiIndex == -2147483647){
     		title = "Error getting point data";
     		snippet = "Error getting point data";
     		navLat = 1;
     		navLong = 1;
     	} else{
     		try{
     			title = myApp.getPOI(_poiIndex).name;
     	     	// Stored snippets use "<br>" as the line break; it becomes "\n" for display, the
     	     	// inverse of what PointInfoEdit.savePOI does when saving.
     	     	snippet = myApp.getPOI(_poiIndex).snippet.replace("<br>", "\n");
     	     	navLat = myApp.getPOI(_poiIndex).lat;
     	     	navLong = myApp.getPOI(_poiIndex).lng;
     	     	
     	     	lng = "Lng: "+Double.toString(navLong);
         		lat = "Lat: "+Double.toString(navLat);
         		// The int cast truncates toward zero, so the whole degrees keep the sign of the
         		// coordinate, and the remaining fraction times 60 gives the minutes, negative for
         		// south or west.
         		int latD = (int) navLat;
         		int lngD = (int) navLong;
         		double latM = (navLat - latD)*60;
         		double lngM = (navLong - lngD)*60;
         		// Example: 37.5 gives latD 37 and latM 30.0, shown as "N 37° 30.0'"; -12.25 gives
         		// latD -12 and latM -15.0, both negated to "S 12° 15.0'". Minutes are rounded to
         		// six decimals by scaling by 1e6, rounding and dividing back.
         		if(navLat >= 0){
         			latDm = "Lat (dm): N "+latD+'\u00B0'+" "+(Math.round(latM*1000000d)/1000000d)+"'";
         		} else{
         			latDm = "Lat (dm): S "+(latD*-1)+'\u00B0'+" "+(Math.round(-1*latM*1000000d)/1000000d)+"'";
         		}
         		
         		if(navLong >= 0){
         			lngDm = "Lng (dm): E "+lngD+'\u00B0'+" "+(Math.round(lngM*1000000d)/1000000d)+"'";
         		} else{
         			lngDm = "Lng (dm): W "+(lngD*-1)+'\u00B0'+" "+(Math.round(-1*lngM*1000000d)/1000000d)+"'";
         		}
     		} catch(Exception e){
     			Log.d(TAG, "onCreate myApp.currentFileName: "+myApp.currentFileName);
     			// the POI data may no longer be available if the app was closed by the Android OS
	     		title = "POI was closed by the Android OS.";
	     		snippet = "";
	     		navLat = 1;
	     		navLong = 1;
	     		// close this activity so the user can reload the activity
	     		PointInfo.this.finish();
     		}
     	}
     	
        txtName.setText(title);
        txtSnippet.setText(snippet);
        txtLong.setText(lng);
        txtLat.setText(lat);
        txtLongDm.setText(lngDm);
        txtLatDm.setText(latDm);
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // Respond to the action bar's Up/Home button
            case android.R.id.home:
                // CLEAR_TOP brings an existing map activity to the front and drops the activities
                // above it, so Up returns to the map instead of stacking a new one.
                Intent parentActivityIntent = new Intent(this, POILoaderLiteMainMapActivity.class);
                parentActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(parentActivityIntent);
                finish();
                return true;
        }
    	return super.onOptionsItemSelected(item);
    }

	@Override
	protected void onResume(){
		// Repeats the loading done in onCreate so the shown values follow edits made in
		// PointInfoEdit; the sentinel and failure cases are handled the same way.
		super.onResume();
		
		// show the point information
        if(_poiIndex == -2147483647){
     		title = "Error getting point data";
     		snippet = "Error getting point data";
     		navLat = 1;
     		navLong = 1;
     	} else{
     		try{
     			title = myApp.getPOI(_poiIndex).name;
     	     	snippet = myApp.getPOI(_poiIndex).snippet.replace("<br>", "\n");
     	     	navLat = myApp.getPOI(_poiIndex).lat;
     	     	navLong = myApp.getPOI(_poiIndex).lng;
     	     	
     	     	lng = "Lng: "+Double.toString(navLong);
         		lat = "Lat: "+Double.toString(navLat);
         		int latD = (int) navLat;
         		int lngD = (int) navLong;
         		double latM = (navLat - latD)*60;
         		double lngM = (navLong - lngD)*60;
         		if(navLat >= 0){
         			latDm = "Lat (dm): N "+latD+'\u00B0'+" "+(Math.round(latM*1000000d)/1000000d)+"'";
         		} else{
         			latDm = "Lat (dm): S "+(latD*-1)+'\u00B0'+" "+(Math.round(-1*latM*1000000d)/1000000d)+"'";
         		}
         		
         		if(navLong >= 0){
         			lngDm = "Lng (dm): E "+lngD+'\u00B0'+" "+(Math.round(lngM*1000000d)/1000000d)+"'";
         		} else{
         			lngDm = "Lng (dm): W "+(lngD*-1)+'\u00B0'+" "+(Math.round(-1*lngM*1000000d)/1000000d)+"'";
         		}
     		} catch(Exception e){
     			Log.d(TAG, "onCreate myApp.currentFileName: "+myApp.currentFileName);
     			// the POI data may no longer be available if the app was closed by the Android OS
	     		title = "POI was closed by the Android OS.";
	     		snippet = "";
	     		navLat = 1;
	     		navLong = 1;
	     		// close this activity so the user can reload the activity
	     		PointInfo.this.finish();
     		}
     	}
     	
        txtName.setText(title);
        txtSnippet.setText(snippet);
        txtLong.setText(lng);
        txtLat.setText(lat);
        txtLongDm.setText(lngDm);
        txtLatDm.setText(latDm);
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.layout.point_info_options_menu, menu);
        // remove the point edit and nav menu items if the point is deleted and is being shown to the user
    	if(!showMenu){
    		menu.findItem(R.id.nav).setVisible(false);
    		menu.findItem(R.id.edit).setVisible(false);
    		menu.findItem(R.id.delete).setVisible(false);
    		menu.findItem(R.id.copy).setVisible(false);
    	}
        return super.onCreateOptionsMenu(menu);
    }
	
	public void copyLatLng(MenuItem mi){
	    ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE); 
	    // The clip text is "lat,lng" in decimal degrees, e.g. "37.5,-122.25", built from the
	    // numeric values and not from the labelled display strings.
	    ClipData clip = ClipData.newPlainText("POI LAT,LNG", navLat+","+navLong);
	    clipboard.setPrimaryClip(clip);
	}
	
	public void navToLoc(MenuItem mi){
		// try to launch google maps navigation
    	try{
    		// Example: lat 1.5, lng 2.5 and title "Cafe" give "geo:1.5,2.5?q=1.5,2.5(Cafe)&z=11";
    		// the q part places a labelled pin at the point and z sets the zoom level.
    		String geoString = "geo:"+navLat+","+navLong+"?q="+navLat+","+navLong+"("+title+")&z=11";
    		Uri geo = Uri.parse(geoString);
    		Intent navGeneric = new Intent(Intent.ACTION_VIEW, geo);
    		startActivity(navGeneric);
    	} catch(ActivityNotFoundException e){
    		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.apps.maps"));
    		startActivity(intent);
    	}
	}
	
	public void editPointInfo(MenuItem mi){
		Intent pointInfoEdit = new Intent(this, com.garrafen.poiloaderlite.PointInfoEdit.class);
     	pointInfoEdit.putExtra(this.getString(R.string.poiIndex), _poiIndex);
     	startActivity(pointInfoEdit);
	}
	
	public void confirmDeletePOI(MenuItem mi){
		AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
		alertbox.setCancelable(true);
		alertbox.setIcon(R.drawable.ic_warning);
		alertbox.setTitle(getString(R.string.delete_poi_title));
		// The dialog shows the current title above the warning text; only the positive button
		// deletes, and cancel or a back press leaves everything unchanged.
		alertbox.setMessage(title+"\n\n"+getString(R.string.delete_poi_message));
		alertbox.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		alertbox.setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				deletePOI();
			}
		});
		alertbox.show();
	}
	
	public void deletePOI(){
		// The helper reports success as a boolean. On success the views are blanked and the menu
		// rebuilt; on failure only an error toast appears and the point stays on screen.
		if(DbHelper.deletePOIandMarkerFromDB(this, myApp, _poiIndex)){
			Toast.makeText(getApplicationContext(), "POI permanently deleted", Toast.LENGTH_SHORT).show();
			txtName.setText(R.string.deleted);
			txtSnippet.setText(R.string.deleted);
			txtLat.setText("");
			txtLong.setText("");
			txtLatDm.setText("");
			txtLongDm.setText("");
			showMenu = false;
			// update the menu
			this.invalidateOptionsMenu();
		} else{
			Toast.makeText(getApplicationContext(), "ERROR: POI was NOT deleted. Please try again.", Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	public void onStop(){
		Log.d(TAG, "POI Loader PointInfo onStop() called.");
		super.onStop();
	}
	
	@Override
    public void finish(){
		Log.d(TAG, "POI Loader PointInfo finish() called.");
        super.finish();
    }
	
	@Override
	public void onDestroy(){
		Log.d(TAG, "POI Loader PointInfo Activity onDestroy() called.");
		super.onDestroy();
	}
}

/*
 * Shows a fixed screen of resource links with a banner ad and an Up button; Linkify makes web
 * addresses in four text views tappable, and Up returns to Settings.
 */
package com.garrafen.poiloaderlite;

import android.content.Intent;
import android.os.Bundle;
import android.text.util.Linkify;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class Resources extends SherlockFragmentActivity {
	
	private AdView _adView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// show the resource links
        setContentView(R.layout.resource);
        // Look up the AdView as a resource and load a request.
        try{
        	_adView = (AdView) this.findViewById(R.id.adView);
        	// Ad setup is wrapped so that a failure only shows a toast and the links screen still
        	// loads.
        	AdRequest adRequest = new AdRequest.Builder().addTestDevice("0149C1C00F00E004").addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
        	_adView.loadAd(adRequest);
        } catch(Exception e){
        	Toast.makeText(this, "Error loading Ad", Toast.LENGTH_LONG).show();
        }
        
        // Set the ActionBar
        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.ab_bg_gray));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true); // this puts the home arrow in the action bar
        getSupportActionBar().setTitle(R.string.resources); // set the actionbar title
        
        TextView poi_loader_link = (TextView) findViewById(R.id.poi_loader_link);
        TextView poi_factory_link = (TextView) findViewById(R.id.poi_factory_link);
        TextView gps_data_team_link = (TextView) findViewById(R.id.gps_data_team_link);
        TextView poi_directory_link = (TextView) findViewById(R.id.poi_directory_link);
        
        // Linkify finds web-address patterns in each view's text and turns them into clickable
        // spans; text without such patterns stays plain.
        Linkify.addLinks(poi_loader_link, Linkify.WEB_URLS);
        Linkify.addLinks(poi_factory_link, Linkify.WEB_URLS);
        Linkify.addLinks(gps_data_team_link, Linkify.WEB_URLS);
        Linkify.addLinks(poi_directory_link, Linkify.WEB_URLS);
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		// Respond to the action bar's Up/Home button
		case android.R.id.home:
			// CLEAR_TOP with NEW_TASK brings an existing Settings activity forward and closes the
			// activities above it, and finish() removes this screen as well.
			Intent parentActivityIntent = new Intent(this, com.garrafen.poiloaderlite.Settings.class);
        	parentActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_NEW_TASK);
        	startActivity(parentActivityIntent);
        	finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
}

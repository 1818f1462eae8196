/*
 * Shows the no-files screen and loads a banner ad into its AdView, building the request with one
 * listed test device and the emulator. Any exception while finding the view or loading the ad is
 * caught and reported as a long toast, so the screen still shows.
 */
package com.garrafen.poiloaderlite;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

//! Declaring no files activity
public class NoFiles extends Activity {
	private AdView _adView; ///< Ads by Google
	
	//! Instantiate and display the AdView
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.no_files);
        try {
			_adView = (AdView) findViewById(R.id.adView);
			AdRequest adRequest = new AdRequest.Builder()
					.addTestDevice("0149C1C00F00E004")
					.addTestDevice(AdRequest.DEVICE_ID_EMULATOR) // Emulator
					.build();
			_adView.loadAd(adRequest);
		} catch (Exception e){
			Toast.makeText(this, "Error loading Ad", Toast.LENGTH_LONG).show();
		}
    }
}

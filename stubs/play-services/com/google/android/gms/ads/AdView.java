// Plain stand-in for the Play services AdView, written for this project. It shows nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

	public AdView(Context context) {
		super(context);
	}

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * No ad is fetched.
	 */
	public void loadAd(AdRequest request) {
	}
}

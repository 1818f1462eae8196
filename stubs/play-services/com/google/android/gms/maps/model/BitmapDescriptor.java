// Plain stand-in for the Play services BitmapDescriptor, written for this project.
package com.google.android.gms.maps.model;

/**
 * Names a marker image by its drawable resource id.
 */
public final class BitmapDescriptor {
	private final int _resourceId;

	BitmapDescriptor(int resourceId) {
		_resourceId = resourceId;
	}

	public int getResourceId() {
		return _resourceId;
	}
}

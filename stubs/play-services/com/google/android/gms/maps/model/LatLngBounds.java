// Plain stand-in for the Play services LatLngBounds, written for this project.
package com.google.android.gms.maps.model;

/**
 * A box from its southwest to its northeast corner. A southwest longitude greater than the
 * northeast one means the box crosses the 180° meridian.
 */
public final class LatLngBounds {
	public final LatLng southwest;
	public final LatLng northeast;

	public LatLngBounds(LatLng southwest, LatLng northeast) {
		if (southwest.latitude > northeast.latitude) {
			throw new IllegalArgumentException("southern latitude " + southwest.latitude
					+ " is above northern latitude " + northeast.latitude);
		}
		this.southwest = southwest;
		this.northeast = northeast;
	}

	public boolean contains(LatLng point) {
		if (point.latitude < southwest.latitude || point.latitude > northeast.latitude) {
			return false;
		}
		double west = southwest.longitude;
		double east = northeast.longitude;
		if (west <= east) {
			return point.longitude >= west && point.longitude <= east;
		}
		// Across the 180° meridian: east of west, or west of east.
		return point.longitude >= west || point.longitude <= east;
	}

	public LatLng getCenter() {
		double lat = (southwest.latitude + northeast.latitude) / 2;
		double west = southwest.longitude;
		double east = northeast.longitude;
		double lng;
		if (west <= east) {
			lng = (west + east) / 2;
		} else {
			lng = west + (east + 360 - west) / 2;
			if (lng > 180) {
				lng -= 360;
			}
		}
		return new LatLng(lat, lng);
	}
}

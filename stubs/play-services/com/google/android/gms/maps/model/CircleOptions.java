// Plain stand-in for the Play services CircleOptions, written for this project. The map draws
// nothing, so the circle's look is not kept.
package com.google.android.gms.maps.model;

public final class CircleOptions {

	public CircleOptions center(LatLng center) {
		return this;
	}

	/**
	 * In meters.
	 */
	public CircleOptions radius(double radius) {
		return this;
	}

	public CircleOptions strokeColor(int color) {
		return this;
	}

	public CircleOptions strokeWidth(float width) {
		return this;
	}

	public CircleOptions fillColor(int color) {
		return this;
	}
}

// Plain stand-in for the Play services CircleOptions, written for this project.
package com.google.android.gms.maps.model;

public final class CircleOptions {
	LatLng _center;
	double _radius;
	int _strokeColor;
	float _strokeWidth;
	int _fillColor;

	public CircleOptions center(LatLng center) {
		_center = center;
		return this;
	}

	/**
	 * In meters.
	 */
	public CircleOptions radius(double radius) {
		_radius = radius;
		return this;
	}

	public CircleOptions strokeColor(int color) {
		_strokeColor = color;
		return this;
	}

	public CircleOptions strokeWidth(float width) {
		_strokeWidth = width;
		return this;
	}

	public CircleOptions fillColor(int color) {
		_fillColor = color;
		return this;
	}
}

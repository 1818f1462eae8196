// Plain stand-in for the Play services Circle, written for this project.
package com.google.android.gms.maps.model;

import java.util.List;

/**
 * A circle on a map. The map hands in its own circle list, so remove() can take the circle off
 * it.
 */
public final class Circle {
	private final List<Circle> _owner;
	private final LatLng _center;
	private final double _radius;
	private float _zIndex = 0;

	public Circle(List<Circle> owner, CircleOptions options) {
		_owner = owner;
		_center = options._center;
		_radius = options._radius;
	}

	public LatLng getCenter() {
		return _center;
	}

	public double getRadius() {
		return _radius;
	}

	public void setZIndex(float zIndex) {
		_zIndex = zIndex;
	}

	public float getZIndex() {
		return _zIndex;
	}

	public void remove() {
		if (_owner != null) {
			_owner.remove(this);
		}
	}
}

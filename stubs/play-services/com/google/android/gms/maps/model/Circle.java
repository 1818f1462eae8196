// Plain stand-in for the Play services Circle, written for this project.
package com.google.android.gms.maps.model;

/**
 * A circle on a map. The map keeps it; only its drawing order is set.
 */
public final class Circle {
	private float _zIndex = 0;

	public void setZIndex(float zIndex) {
		_zIndex = zIndex;
	}
}

// Plain stand-in for the Play services CameraUpdate, written for this project.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * A camera move: either a whole new position, or a target and zoom that keep the current tilt
 * and bearing. Made by CameraUpdateFactory.
 */
public final class CameraUpdate {
	private final CameraPosition _position;
	private final LatLng _target;
	private final float _zoom;

	CameraUpdate(CameraPosition position) {
		_position = position;
		_target = null;
		_zoom = 0;
	}

	CameraUpdate(LatLng target, float zoom) {
		_position = null;
		_target = target;
		_zoom = zoom;
	}

	CameraPosition applyTo(CameraPosition current) {
		if (_position != null) {
			return _position;
		}
		return new CameraPosition(_target, _zoom, current.tilt, current.bearing);
	}
}

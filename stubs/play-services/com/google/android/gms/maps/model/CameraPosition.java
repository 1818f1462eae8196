// Plain stand-in for the Play services CameraPosition, written for this project.
package com.google.android.gms.maps.model;

public final class CameraPosition {
	public final LatLng target;
	public final float zoom;
	public final float tilt;
	public final float bearing;

	public CameraPosition(LatLng target, float zoom, float tilt, float bearing) {
		if (target == null) {
			throw new NullPointerException("null camera target");
		}
		this.target = target;
		this.zoom = zoom;
		// Unlike Play services, this stub does not range-check tilt or normalize bearing into [0,
		// 360).
		this.tilt = tilt;
		this.bearing = bearing;
	}

	public static final class Builder {
		private LatLng _target;
		private float _zoom;

		public Builder target(LatLng target) {
			_target = target;
			return this;
		}

		public Builder zoom(float zoom) {
			_zoom = zoom;
			return this;
		}

		public CameraPosition build() {
			return new CameraPosition(_target, _zoom, 0, 0);
		}
	}
}

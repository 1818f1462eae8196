// Plain stand-in for the Play services UiSettings, written for this project.
package com.google.android.gms.maps;

/**
 * Only keeps the flags. Everything starts enabled.
 */
public final class UiSettings {
	/**
	 * Unlike Play services, which offers isZoomControlsEnabled and similar getters, this stub
	 * gives no way to read these flags back.
	 */
	private boolean _zoomControlsEnabled = true;
	private boolean _compassEnabled = true;
	private boolean _myLocationButtonEnabled = true;
	private boolean _scrollGesturesEnabled = true;
	private boolean _zoomGesturesEnabled = true;
	private boolean _tiltGesturesEnabled = true;
	private boolean _rotateGesturesEnabled = true;

	UiSettings() {
	}

	public void setZoomControlsEnabled(boolean enabled) {
		_zoomControlsEnabled = enabled;
	}

	public void setCompassEnabled(boolean enabled) {
		_compassEnabled = enabled;
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
		_myLocationButtonEnabled = enabled;
	}

	public void setScrollGesturesEnabled(boolean enabled) {
		_scrollGesturesEnabled = enabled;
	}

	public void setZoomGesturesEnabled(boolean enabled) {
		_zoomGesturesEnabled = enabled;
	}

	public void setTiltGesturesEnabled(boolean enabled) {
		_tiltGesturesEnabled = enabled;
	}

	public void setRotateGesturesEnabled(boolean enabled) {
		_rotateGesturesEnabled = enabled;
	}
}

// Plain stand-in for the Play services Marker, written for this project.
package com.google.android.gms.maps.model;

import java.util.List;

/**
 * A marker on a map. The map hands in its own marker list, so remove() can take the marker off
 * it. Equality is identity.
 */
public final class Marker {
	private final List<Marker> _owner;
	private LatLng _position;
	private String _title;
	private String _snippet;
	private final BitmapDescriptor _icon;
	private boolean _infoWindowShown = false;

	public Marker(List<Marker> owner, MarkerOptions options) {
		_owner = owner;
		_position = options.getPosition();
		_title = options.getTitle();
		_snippet = options.getSnippet();
		_icon = options.getIcon();
	}

	public LatLng getPosition() {
		return _position;
	}

	public String getTitle() {
		return _title;
	}

	public void setTitle(String title) {
		_title = title;
	}

	public String getSnippet() {
		return _snippet;
	}

	public void setSnippet(String snippet) {
		_snippet = snippet;
	}

	public BitmapDescriptor getIcon() {
		return _icon;
	}

	/**
	 * Only one info window is shown at a time, so the others on the same map are hidden.
	 */
	public void showInfoWindow() {
		if (_owner != null) {
			for (Marker other : _owner) {
				other._infoWindowShown = false;
			}
		}
		_infoWindowShown = true;
	}

	public void hideInfoWindow() {
		_infoWindowShown = false;
	}

	public boolean isInfoWindowShown() {
		return _infoWindowShown;
	}

	public void remove() {
		_infoWindowShown = false;
		if (_owner != null) {
			_owner.remove(this);
		}
	}
}

// Plain stand-in for the Play services MarkerOptions, written for this project.
package com.google.android.gms.maps.model;

/**
 * Keeps only position, title, snippet and icon, unlike the fuller Play services class.
 */
public final class MarkerOptions {
	private LatLng _position;
	private String _title;
	private String _snippet;
	private BitmapDescriptor _icon;

	public MarkerOptions position(LatLng position) {
		_position = position;
		return this;
	}

	public MarkerOptions title(String title) {
		_title = title;
		return this;
	}

	public MarkerOptions snippet(String snippet) {
		_snippet = snippet;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		_icon = icon;
		return this;
	}

	public LatLng getPosition() {
		return _position;
	}

	public String getTitle() {
		return _title;
	}

	public String getSnippet() {
		return _snippet;
	}

	public BitmapDescriptor getIcon() {
		return _icon;
	}
}

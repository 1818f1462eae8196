// Plain stand-in for the Play services Projection, written for this project.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * A snapshot of the camera and the map view's size in pixels, projected Web Mercator style: at
 * zoom z the world is 256 * 2^z pixels wide. Tilt and bearing are ignored.
 */
public final class Projection {
	private static final double MAX_LATITUDE = 85;

	private final CameraPosition _camera;
	private final int _widthPx;
	private final int _heightPx;

	Projection(CameraPosition camera, int widthPx, int heightPx) {
		_camera = camera;
		_widthPx = widthPx;
		_heightPx = heightPx;
	}

	public VisibleRegion getVisibleRegion() {
		double worldPx = 256 * Math.pow(2, _camera.zoom);

		// Longitude is linear in x: the world width is 360 degrees.
		double halfLngSpan = (_widthPx / 2.0) * 360 / worldPx;
		double west;
		double east;
		if (halfLngSpan >= 180) {
			west = -180;
			east = 180;
		} else {
			west = wrapLongitude(_camera.target.longitude - halfLngSpan);
			east = wrapLongitude(_camera.target.longitude + halfLngSpan);
		}

		// Latitude goes through the mercator y, where the world width is 2 * pi.
		double halfY = (_heightPx / 2.0) * 2 * Math.PI / worldPx;
		double targetY = mercatorY(clampLatitude(_camera.target.latitude));
		double north = clampLatitude(latitudeOf(targetY + halfY));
		double south = clampLatitude(latitudeOf(targetY - halfY));

		LatLng nearLeft = new LatLng(south, west);
		LatLng nearRight = new LatLng(south, east);
		LatLng farLeft = new LatLng(north, west);
		LatLng farRight = new LatLng(north, east);
		return new VisibleRegion(nearLeft, nearRight, farLeft, farRight,
				new LatLngBounds(nearLeft, farRight));
	}

	private static double clampLatitude(double lat) {
		return Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, lat));
	}

	/**
	 * Brings a longitude into [-180, 180]; values already inside are kept, so 180 stays 180.
	 */
	private static double wrapLongitude(double lng) {
		if (lng > 180 || lng < -180) {
			lng = lng - 360 * Math.floor((lng + 180) / 360);
		}
		return lng;
	}

	private static double mercatorY(double latDegrees) {
		double lat = Math.toRadians(latDegrees);
		return Math.log(Math.tan(Math.PI / 4 + lat / 2));
	}

	private static double latitudeOf(double y) {
		return Math.toDegrees(Math.atan(Math.sinh(y)));
	}
}

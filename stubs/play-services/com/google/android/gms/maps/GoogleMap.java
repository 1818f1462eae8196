// Plain stand-in for the Play services GoogleMap, written for this project.
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps markers, circles, the camera, flags and listeners; draws nothing. Camera moves and
 * animations apply at once.
 */
public final class GoogleMap {
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;
	public static final int MAP_TYPE_TERRAIN = 3;
	public static final int MAP_TYPE_HYBRID = 4;

	/** Used for the projection while the map view has no size yet, as under tests. */
	static final int DEFAULT_WIDTH_PX = 480;
	static final int DEFAULT_HEIGHT_PX = 800;

	private static final String[] LOCATION_PROVIDERS = {
		LocationManager.GPS_PROVIDER,
		LocationManager.NETWORK_PROVIDER,
		LocationManager.FUSED_PROVIDER,
		LocationManager.PASSIVE_PROVIDER
	};

	public interface OnMapClickListener {
		void onMapClick(LatLng point);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	private final Context _context;
	private final SupportMapFragment _fragment;
	private final List<Marker> _markers = new ArrayList<Marker>();
	private final List<Circle> _circles = new ArrayList<Circle>();
	private final UiSettings _uiSettings = new UiSettings();
	private CameraPosition _camera = new CameraPosition(new LatLng(0, 0), 0, 0, 0);
	private int _mapType = MAP_TYPE_NORMAL;
	private boolean _trafficEnabled = false;
	private boolean _myLocationEnabled = false;
	private OnMapClickListener _onMapClickListener;
	private OnInfoWindowClickListener _onInfoWindowClickListener;

	/**
	 * The location manager is taken from the application context, the one tests usually set up;
	 * the context may be null, and then there is no location.
	 */
	GoogleMap(Context context, SupportMapFragment fragment) {
		Context app = context == null ? null : context.getApplicationContext();
		_context = app != null ? app : context;
		_fragment = fragment;
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(_markers, options);
		_markers.add(marker);
		return marker;
	}

	public Circle addCircle(CircleOptions options) {
		Circle circle = new Circle();
		_circles.add(circle);
		return circle;
	}

	/**
	 * Removes all markers and circles.
	 */
	public void clear() {
		for (Marker marker : _markers) {
			marker.hideInfoWindow();
		}
		_markers.clear();
		_circles.clear();
	}

	/**
	 * The markers on the map, oldest first. Read-only; use Marker.remove or clear.
	 */
	public List<Marker> getMarkers() {
		return Collections.unmodifiableList(_markers);
	}

	/**
	 * The circles on the map, oldest first. Read-only; use clear.
	 */
	public List<Circle> getCircles() {
		return Collections.unmodifiableList(_circles);
	}

	public void moveCamera(CameraUpdate update) {
		_camera = update.applyTo(_camera);
	}

	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public CameraPosition getCameraPosition() {
		return _camera;
	}

	/**
	 * A snapshot of the current camera and the map view's size.
	 */
	public Projection getProjection() {
		int width = 0;
		int height = 0;
		View view = _fragment == null ? null : _fragment.getView();
		if (view != null) {
			width = view.getWidth();
			height = view.getHeight();
		}
		if (width <= 0 || height <= 0) {
			width = DEFAULT_WIDTH_PX;
			height = DEFAULT_HEIGHT_PX;
		}
		return new Projection(_camera, width, height);
	}

	/**
	 * With my-location enabled, the device's last known location from the first provider that
	 * has one; otherwise null.
	 */
	public Location getMyLocation() {
		if (!_myLocationEnabled || _context == null) {
			return null;
		}
		LocationManager manager = (LocationManager) _context.getSystemService(Context.LOCATION_SERVICE);
		if (manager == null) {
			return null;
		}
		for (String provider : LOCATION_PROVIDERS) {
			try {
				Location location = manager.getLastKnownLocation(provider);
				if (location != null) {
					return location;
				}
			} catch (SecurityException e) {
				// No permission for this provider: try the next one.
			} catch (IllegalArgumentException e) {
				// Unknown provider on this device: try the next one.
			}
		}
		return null;
	}

	public void setMapType(int type) {
		_mapType = type;
	}

	public int getMapType() {
		return _mapType;
	}

	public void setTrafficEnabled(boolean enabled) {
		_trafficEnabled = enabled;
	}

	public boolean isTrafficEnabled() {
		return _trafficEnabled;
	}

	public void setMyLocationEnabled(boolean enabled) {
		_myLocationEnabled = enabled;
	}

	public boolean isMyLocationEnabled() {
		return _myLocationEnabled;
	}

	public UiSettings getUiSettings() {
		return _uiSettings;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		_onMapClickListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		_onInfoWindowClickListener = listener;
	}

	/**
	 * Lets a test click an info window: getOnInfoWindowClickListener().onInfoWindowClick(marker).
	 */
	public OnInfoWindowClickListener getOnInfoWindowClickListener() {
		return _onInfoWindowClickListener;
	}
}

package com.garrafen.poiloaderlite.helpers;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;
import com.garrafen.poiloaderlite.MyApplication;
import com.garrafen.poiloaderlite.model.DbHelper;

/**
 * Builds SQL that selects the active file's POIs lying inside the map's visible region.
 */
public class PoisInView {

	private static final String TAG = PoisInView.class.getSimpleName();

	private VisibleRegion _vRegion;
	private MyApplication _myApp;

	/**
	 * The constructor only stores its arguments and logs the bounds corners.
	 */
	public PoisInView(VisibleRegion vRegion, MyApplication myApp) {
		_vRegion = vRegion;
		_myApp = myApp;

		// For testing
		LatLngBounds latLngBounds = _vRegion.latLngBounds;
		Log.d(TAG, "NE LAT: " + latLngBounds.northeast.latitude);
		Log.d(TAG, "NE LNG: " + latLngBounds.northeast.longitude);
		Log.d(TAG, "SW LAT: " + latLngBounds.southwest.latitude);
		Log.d(TAG, "SW LNG: " + latLngBounds.southwest.longitude);
	}


	// New method to get pois withing the LatLong Bounds of the map view
	public String getNewPOIsInBoundsSQL() {
		// Helper for the active file
		DbHelper dbHelper = new DbHelper(_myApp.getApplicationContext(), _myApp.currentFileName, "Main.findPoisInBounds()", null);

		// Get active file ID
		String activeFileId = dbHelper.getFileIdForFileName();

		// The box comes from the southwest and northeast corners. A southwest longitude greater
		// than the northeast longitude means the view crosses the 180° meridian.
		LatLngBounds latLngBounds = _vRegion.latLngBounds;

		double mapLeft;
		double mapRight;
		double mapTop;
		double mapBottom;
		String getAllPOIsSQL = null;

		// mapLeft through mapBottom are only logged. The query uses the corner values read below.
		mapLeft = _vRegion.farLeft.longitude;
		Log.d(TAG, "mapLeft 2: " + mapLeft);

		mapRight = latLngBounds.northeast.longitude;
		Log.d(TAG, "mapRight 2: " + mapRight);

		mapTop = latLngBounds.northeast.latitude;
		Log.d(TAG, "mapTop2: " + mapTop);

		mapBottom = latLngBounds.southwest.latitude;
		Log.d(TAG, "mapBottom2: " + mapBottom);

		double bottomLat = latLngBounds.southwest.latitude;
		double leftLng = latLngBounds.southwest.longitude;

		double topLat = latLngBounds.northeast.latitude;
		double rightLng = latLngBounds.northeast.longitude;

		// Scenario 1: leftLng is greater than rightLng
		if (leftLng > rightLng) {

			// Crossing the 180° meridian: with left 170 and right -170, the query keeps longitudes
			// NOT BETWEEN -170 AND 170, which is the 20° strip across 180. Doubles are spliced in
			// as Java text, such as 1.0E-4, and SQLite reads that as a number.
			getAllPOIsSQL = "SELECT * FROM poi_table WHERE " + 
					"files_id = '" + activeFileId + "' " + 
					"AND " + "poi_lat" +" BETWEEN " + "min(" + bottomLat + ", " + topLat + ") AND max(" + bottomLat + ", " + topLat + ") " +
					"AND " + "poi_long" + " NOT BETWEEN " + "min(" + leftLng + ", " + rightLng + ") AND max(" + leftLng + ", " + rightLng + ") " +
					"AND " + "is_marker" + " = '0'";

			// Scenario 2: leftLng is less than or equal to rightLng
		} else {
			// Normal case: with left -10 and right 10, the query keeps BETWEEN -10 AND 10. SQL
			// min/max orders each pair, and is_marker = '0' matches the value the import writes.
			getAllPOIsSQL = "SELECT * FROM poi_table WHERE " + 
					"files_id = '" + activeFileId + "' " +
					"AND " + "poi_lat" +" BETWEEN " + "min(" + bottomLat + ", " + topLat + ") AND max(" + bottomLat + ", " + topLat + ") " +
					"AND " + "poi_long" + " BETWEEN " + "min(" + leftLng + ", " + rightLng + ") AND max(" + leftLng + ", " + rightLng + ") " +
					"AND " + "is_marker" + " = '0'";

		}

		return getAllPOIsSQL;
	}


	/**
	 * Holds lat and long bounds.
	 * 
	 * 	It is easier to manage the lat and long values if stored in lowest first
	 *
	 */
	private class LatLngLowHigh {
		private double latLowest;
		private double latHighest;

		private double lngLowest;
		private double lngHighest;

		public LatLngLowHigh () {}

		public double getLatLowest() {
			return latLowest;
		}
		public double getLatHighest() {
			return latHighest;
		}
		public double getLngLowest() {
			return lngLowest;
		}
		public double getLngHighest() {
			return lngHighest;
		}
	}


	/**
	 * Same bounds query as getNewPOIsInBoundsSQL, but without the is_marker filter.
	 */
	private String getSQL(String activeFileId) {
		LatLngBounds latLngBounds = _vRegion.latLngBounds;

		double bottomLat = latLngBounds.southwest.latitude;
		double leftLng = latLngBounds.southwest.longitude;

		double topLat = latLngBounds.northeast.latitude;
		double rightLng = latLngBounds.northeast.longitude;

		String sql = "";
		// Scenario 1: leftLng is greater than rightLng
		if (leftLng > rightLng) {
			sql = "SELECT * FROM poi_table WHERE " + 
					"files_id = '" + activeFileId + "' " +
					"AND " + "poi_lat" +" BETWEEN " + "min(" + bottomLat + ", " + topLat + ") AND max(" + bottomLat + ", " + topLat + ") " +
					"AND " + "poi_long" + " BETWEEN " + "min(" + leftLng + ", " + rightLng + ") AND max(" + leftLng + ", " + rightLng + ")";

			// Scenario 2: leftLng is less than or equal to rightLng
		} else {
			sql = "SELECT * FROM poi_table WHERE " + 
					"files_id = '" + activeFileId + "' " +
					"AND " + "poi_lat" +" BETWEEN " + "min(" + bottomLat + ", " + topLat + ") AND max(" + bottomLat + ", " + topLat + ") " +
					"AND " + "poi_long" + " BETWEEN " + "min(" + leftLng + ", " + rightLng + ") AND max(" + leftLng + ", " + rightLng + ")";

		}

		return sql;
	}


	/**
	 * For views whose top and bottom latitudes have the same sign. The latitude and longitude
	 * pairs are ordered lowest first. The result stays null only if a longitude is NaN, because
	 * the two sign tests cover every other case.
	 */
	private String getLatLngHighLowTopBottomSame(String activeFileId, double mapTop, double mapBottom, double mapLeft, double mapRight) {
		Log.d(TAG, "Top and Bottom Same");
		String sql = null;

		// Order the lat values so lowest first (makes easier to read)
		double latLowest;
		double latHighest;
		if (mapTop > mapBottom) {
			latLowest = mapBottom;
			latHighest = mapTop;

		} else {
			latLowest = mapTop;
			latHighest = mapBottom;
		}

		// Both longitudes have the same sign. For example, left 10 and right 30, or 30 and 10,
		// both give BETWEEN 10 AND 30.
		if ((mapLeft < 0 && mapRight < 0) || (mapLeft >= 0 && mapRight >= 0)) {
			Log.d(TAG, "Right and Left Same");

			// Order the lng values so lowest first (makes easier to read)
			double lngLowest;
			double lngHighest;
			if (mapLeft > mapRight) {
				lngLowest = mapRight;
				lngHighest = mapLeft;

			} else {
				lngLowest = mapLeft;
				lngHighest = mapRight;
			}

			// Both left and right positive or both negative numbers
			sql = "SELECT * FROM poi_table WHERE " + 
					"files_id = '" + activeFileId + "' " +
					"AND " + "(" + "poi_lat" + " BETWEEN " + latLowest + " AND " + latHighest + ")" +
					" AND (" + "poi_long" + " BETWEEN " + lngLowest + " AND " + lngHighest + ") " +
					"AND " + "is_marker" + " = '0'";

		} else if ((mapLeft < 0 && mapRight >= 0) || (mapRight < 0 && mapLeft >= 0)) {
			Log.d(TAG, "Right and Left Different");

			// Order the lng values so lowest first (makes easier to read)
			double lngLowest;
			double lngHighest;
			if (mapLeft > mapRight) {
				lngLowest = mapRight;
				lngHighest = mapLeft;

			} else {
				lngLowest = mapLeft;
				lngHighest = mapRight;
			}

			Log.d(TAG, "latLowest: " + latLowest);

			LatLngBounds latLngBounds = _vRegion.latLngBounds;
			LatLng point2 = latLngBounds.getCenter();
			// The two branches differ only in how the negative longitude range is bounded. The
			// positive part always runs from 0 to lngHighest.
			if (latLngBounds.contains(point2)) {
				Log.d(TAG, "Contains Point");

				// left and right with respect to positive and negative are different
				sql = "SELECT * FROM poi_table WHERE files_id = '" + activeFileId + "' " +
						"AND (" + "poi_lat" + " BETWEEN " + latLowest +  " AND " + latHighest + ")" +
						" AND ((" + "poi_long" + " BETWEEN " + -180000000 + " AND " + lngLowest + " )" +
						" OR (" + "poi_long" + " BETWEEN " + 0 + " AND " + lngHighest + "))" +
						" AND " + "is_marker" + " = '0'";
			} else {
				// For example, lngLowest -20 and lngHighest 15 give -20 to 0 or 0 to 15, so 0 is
				// included once through each side.
				Log.d(TAG, "Does Not Contain Point");

				// left and right with respect to positive and negative are different
				sql = "SELECT * FROM poi_table WHERE files_id = '" + activeFileId + "' " +
						"AND (" + "poi_lat" + " BETWEEN " + latLowest + 
						" AND " + latHighest + ")" +
						" AND ((" + "poi_long" + " >= " + lngLowest + " AND " + "poi_long" + " <= " +
						0 + ")" + " OR (" + "poi_long" + " BETWEEN " + 0 + " AND " + lngHighest + "))" +
						" AND " + "is_marker" + " = '0'";

			}
		}

		return sql;
	}


	/**
	 * For views spanning the equator, the latitude range is split at 0. For example, -10 and 5
	 * give (> -10 and < 0) or 0 to 5, so the lowest latitude itself is excluded. Returns null only
	 * if a longitude is NaN.
	 */
	private String getLatLngHighLowTopBottomDifferent(String activeFileId, double mapTop, double mapBottom, double mapLeft, double mapRight) {
		Log.d(TAG, "Top and Bottom Different");
		String sql = null;

		// Order the lat values so lowest first (makes easier to read)
		double latLowest;
		double latHighest;
		if (mapTop > mapBottom) {
			latLowest = mapBottom;
			latHighest = mapTop;

		} else {
			latLowest = mapTop;
			latHighest = mapBottom;
		}

		if ((mapLeft < 0 && mapRight < 0) || (mapLeft >= 0 && mapRight >= 0)) {
			Log.d(TAG, "Right and Left Same");

			// Order the lng values so lowest first (makes easier to read)
			double lngLowest;
			double lngHighest;
			if (mapLeft > mapRight) {
				lngLowest = mapRight;
				lngHighest = mapLeft;

			} else {
				lngLowest = mapLeft;
				lngHighest = mapRight;
			}

			// top and bottom are on either side of the equator
			// Both left and right positive or both negative numbers
			sql = "SELECT * FROM poi_table WHERE " + 
					"files_id = '" + activeFileId + "' " + 
					"AND ((" + 
					"poi_lat" + " > " + latLowest + " AND " + "poi_lat" + " < " + 0 + ")" + " OR (" + 
					"poi_lat" + " BETWEEN " + 0 + " AND " + latHighest + "))" +  
					" AND (" + "poi_long" + " BETWEEN " + lngLowest + " AND " + lngHighest + ") " +
					"AND " + "is_marker" + " = '0'";

		} else if ((mapLeft < 0 && mapRight >= 0) || (mapRight < 0 && mapLeft >= 0)) {
			Log.d(TAG, "Right and Left Different");

			// Order the lng values so lowest first (makes easier to read)
			double lngLowest;
			double lngHighest;
			if (mapLeft > mapRight) {
				lngLowest = mapRight;
				lngHighest = mapLeft;

			} else {
				lngLowest = mapLeft;
				lngHighest = mapRight;
			}


			// top and bottom are on either side of the equator
			// left and right with respect to positive and negative are different
			sql = "SELECT * FROM poi_table WHERE files_id = '" + activeFileId + "' " + 
					"AND ((" + 
					"poi_lat" + " >= " + latLowest + " AND " + "poi_lat" + " <= " + 0 + ")" + " OR (" + 
					"poi_lat" + " BETWEEN " + 0 + " AND " + latHighest + ")) AND " + 
					"((" + "poi_long" + " >= " + lngLowest + " AND " + "poi_long" + " <= " +
					0 + ")" + " OR (" + "poi_long" + " BETWEEN " + 0 + " AND " + lngHighest + ")) AND " + 
					"" + "is_marker" + " = '0'";

		}

		return sql;
	}


}

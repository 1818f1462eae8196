/*
 * Plain mutable record for one point of interest: id, name, snippet, latitude, longitude, icon
 * name and a marker flag, all public fields.
 */
package com.garrafen.poiloaderlite.model;

public class POI {

	public long id;
	public String name;
	public String snippet;
	public double lat;
	public double lng;
	public String icon;
	public boolean isMarker;

	/**
	 * Copies each argument straight into its field without any checks.
	 */
	public POI(long id, String poiName, String poiSnippet, double lat,
			double lng, String icon, boolean isMarker) {
		this.id = id;
		this.name = poiName;
		this.snippet = poiSnippet;
		this.lat = lat;
		this.lng = lng;
		this.icon = icon;
		this.isMarker = isMarker;
	}

}

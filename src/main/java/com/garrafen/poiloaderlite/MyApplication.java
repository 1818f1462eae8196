package com.garrafen.poiloaderlite;

import android.app.Application;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.google.android.gms.maps.model.Marker;
import com.garrafen.poiloaderlite.model.DbHelper;
import com.garrafen.poiloaderlite.model.POI;
import com.garrafen.poiloaderlite.model.Pins;

import java.util.ArrayList;
import java.util.HashMap;

//! Global class for all accessible Marker and POI info
public final class MyApplication extends Application {

	private static final String TAG = DbHelper.class.getSimpleName();
	public static final int MAX_NUM_FILES = 10;
	//! ArrayList of POIs
	private ArrayList<POI> pois = new ArrayList<POI>();
	//! ArrayList of all Markers
	private ArrayList<Marker> markers = new ArrayList<Marker>();
	//! Map of Markers to POIs
	private HashMap<Marker, POI> markerToPoi = new HashMap<Marker, POI>();
	//! Map of POIs to Markers
	private HashMap<POI, Marker> poiToMarker = new HashMap<POI, Marker>();
	//! File name of current set of POIs
	public String currentFileName = null;
	//! Buffer of modified or new Markers
	public ArrayList<Marker> changedBuffer = new ArrayList<Marker>();
	
	//! Add POI to ArrayList
	public void addPOI(POI poi) {
		pois.add(poi);
	}

	//! Check if ArrayList contains a POI using database id
	public boolean containsPOI(long poiID) {
		// Linear scan by database id. Every POI made by createNewPOIFromMarker has id -1, so a
		// search for -1 matches any of them.
		for(int i=0;i<pois.size();i++) {
			if(pois.get(i).id == poiID) {
				return true;
			}
		}
		return false;
	}
	//! Add POI to ArrayList, add to marker hashmaps
	public void addNewPoiToMemory(POI poi, Marker marker) {
		// Keeps pois, both marker maps and markers in step for a new POI.
		pois.add(poi);
		putMappedPOI(marker, poi);
		addMarker(marker);
	}
	
	//! Return POI from index
	public POI getPOI(int index) {
		return pois.get(index);
	}
	
	//! Return list holding the POI with that database id
	public ArrayList<POI> getPOI(long poiID) {
		// Holds at most one POI, the first with that id, and is empty when none matches.
		ArrayList<POI> temp = new ArrayList<POI>();
		for(int i=0;i<pois.size();i++) {
			if(pois.get(i).id == poiID) {
				temp.add(pois.get(i));
				break;
			}
		}
		return temp;
	}

	//! Return index using POI
	public int getPOIIndex(POI poi) {
		return pois.indexOf(poi);
	}

	//! Return index using Marker
	public int getPOIIndex(Marker marker) {
		// An unmapped marker yields a null POI, so the index is normally -1.
		POI poi = markerToPoi.get(marker);
		return pois.indexOf(poi);
	}

	//! Return total number of POIs
	public int getPoisSize() {
		return pois.size();
	}

	//! Return collection of POIs
	public ArrayList<POI> getPOIs() {
		// Returns the live list, so changes by callers alter application state.
		return pois;
	}

	//! Return "true" if collection is empty, "false" otherwise
	public boolean poisIsEmpty() {
		return pois.isEmpty();
	}

	//!	Create new POI from Marker initial data
	public POI createNewPOIFromMarker(Marker marker, String markerIcon) {
		// Id -1L is shared by all POIs made here until another id is assigned.
		POI poi = new POI(-1L, marker.getTitle(), marker.getSnippet(), marker
				.getPosition().latitude, marker.getPosition().longitude,
				markerIcon, true);
		return poi;
	}
	//! Add Marker to ArrayList
	public void addMarker(Marker marker) {
		markers.add(marker);
	}
	//!	Delete POI At Index, Delete Marker At Index, Remove Marker from HashMaps
	public void deletePOIandMarkerFromMemory(int poiIndex, int markerIndex) {
		if(changedBuffer.contains(getMarker(markerIndex))) {
			changedBuffer.remove(getMarker(markerIndex));
		}
		markerToPoi.remove(markers.get(markerIndex));
		poiToMarker.remove(pois.get(poiIndex));
		pois.remove(poiIndex);
		Marker tempMarker = markers.remove(markerIndex);
		// Takes the marker off the map as well as out of memory.
		tempMarker.remove();
	}

	//!	Remove Marker from ArrayList and Marker HashMap
	public void removeMarker(Marker marker) {
		markerToPoi.remove(marker);
		markers.remove(marker);
		marker.remove();
	}
	//! Return Marker at Index
	public Marker getMarker(int index) {
		return markers.get(index);
	}

	//! Return Marker for POI
	public Marker getMarker(POI poi) {
		return poiToMarker.get(poi);
	}
	//! Return Number of Markers
	public int getMarkerCount() {
		return markers.size();
	}
	//! Return Index of Marker
	public int getMarkerIndex(Marker marker) {
		for(int i=0;i<markers.size();i++) {
			if(marker.equals(markers.get(i))) {
				return i;
			}
		}
		return -1;
	}
	//! Return Index of Marker for that POI
	public int getMarkerIndex(POI poi) {
		// Gives -1 when the POI has no marker.
		Marker marker = poiToMarker.get(poi);
		return markers.indexOf(marker);
	}
	//!	Return - POI for  Marker
	public POI getPOI(Marker marker) {
		return markerToPoi.get(marker);
	}
	//!	Map POI to Marker, and Marker to POI
	public void putMappedPOI(Marker marker, POI poi) {
		markerToPoi.put(marker, poi);
		poiToMarker.put(poi, marker);
	}
	//!	Set the POI name for that Marker
	public void setMappedPOIName(Marker marker, String newName) {
		// The marker must be mapped, or a NullPointerException follows.
		POI tempPOI = markerToPoi.get(marker);
		tempPOI.name = newName;
		return;
	}
	//!	Set the POI info for that Marker
	public void setMappedPOISnippet(Marker marker, String newSnippet) {
		POI tempPOI = markerToPoi.get(marker);
		tempPOI.snippet = newSnippet;
		return;
		
	}
	//!	Clear POIs from memory including markers, mapped POIs, and ArrayList of POIs
	public void clearPoisFromMemory() {
		Log.d(TAG,"markers: " + markers.size());
		Log.d(TAG,"mappedPOIs: " + markerToPoi.size());
		Log.d(TAG,"pois: " + pois.size());
		Log.d(TAG,"poiToMarker: " + poiToMarker.size());
		// Empties every collection, including changedBuffer, so no stale marker or POI stays
		// reachable.
		markers.clear();
		markerToPoi.clear();
		pois.clear();
		poiToMarker.clear();
		changedBuffer.clear();
		Log.d(TAG,"markers: " + markers.size());
		Log.d(TAG,"mappedPOIs: " + markerToPoi.size());
		Log.d(TAG,"pois: " + pois.size());
		Log.d(TAG,"poiToMarker: " + poiToMarker.size());
	}
	//!	Available pins and their drawables
	public Pins pins;
	//!	Called Upon Creation of Application
	@Override
	public void onCreate () {
		super.onCreate();
		//!	Load Pins into Memory and Map Drawables to IDs
		pins = new Pins(getApplicationContext());
		//!	Map Drawables By ID for Quick Retrieval
		for(int i=0;i<pins.shownNames.size();i++) {
			String shownName = pins.shownNames.get(i);
			// Each shown name must map to an id, because the unboxing to int needs a value.
			int id = pins.shownNameToID.get(shownName);
			Drawable drawable = getResources().getDrawable(id);
			try {
				pins.shownNameIndextoDrawable.put(i, drawable);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		Log.d(TAG, "onCreate");
		Log.d(TAG, "shownNameToID.size(): " + pins.shownNameToID.size());
	}
	@Override
	public void onLowMemory() {
		Log.d(TAG, "POI Loader MyApplication onLowMemory() called.");
		Log.d(TAG, "shownNameToID.size(): " + pins.shownNameToID.size());
		super.onLowMemory();
	}
	@Override
	public void onTerminate() {
		Log.d(TAG, "POI Loader MyApplication onTerminate() called.");
		Log.d(TAG, "shownNameToID.size(): " + pins.shownNameToID.size());
		super.onTerminate();
	}
	//!	Called when the device configuration changes
	@Override
	public void onConfigurationChanged (Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.d(TAG, "onConfigurationChanged");
		Log.d(TAG, "shownNameToID.size(): " + pins.shownNameToID.size());
	}
}

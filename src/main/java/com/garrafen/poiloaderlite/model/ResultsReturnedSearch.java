/*
 * Pairs a search's POI list with a separately supplied result count, which is not derived from the
 * list size.
 */
package com.garrafen.poiloaderlite.model;

import java.util.ArrayList;

public class ResultsReturnedSearch {

	private ArrayList<POI> poiList;
	private int resultCount;
	
	public ResultsReturnedSearch(ArrayList<POI> poiList, int resultCount) {

		this.poiList = poiList;
		this.resultCount = resultCount;
	
	}

	public ArrayList<POI> getPoiList() {
		return poiList;
	}

	public int getResultCount() {
		return resultCount;
	}

}

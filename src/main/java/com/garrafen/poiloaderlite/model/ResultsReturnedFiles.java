/*
 * Holds three parallel lists describing files: names, record counts and created dates. The lists
 * are stored and returned as given, not copied.
 */
package com.garrafen.poiloaderlite.model;

import java.util.ArrayList;

public class ResultsReturnedFiles {

	private ArrayList<String> fileNames;
	private ArrayList<Integer> recordCounts;
	private ArrayList<String> createdDates;
	
	/**
	 * Entries are related only by index, and their lengths are never checked.
	 */
	public ResultsReturnedFiles(ArrayList<String> fileNames, ArrayList<Integer> recordCounts, ArrayList<String> createdDates) {

		this.fileNames = fileNames;
		this.recordCounts = recordCounts;
		this.createdDates = createdDates;
	
	}

	public ArrayList<String> getFileNames() {
		return fileNames;
	}

	public ArrayList<Integer> getRecordCounts() {
		return recordCounts;
	}
	
	public ArrayList<String> getCreatedDates() {
		return createdDates;
	}

}

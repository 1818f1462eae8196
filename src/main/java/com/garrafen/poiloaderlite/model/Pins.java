/*
 * Builds a catalog of pin icons from drawable resources whose field names start with "marker_".
 * Each name gets the prefix removed, underscores turned into spaces and every word capitalized.
 * The result is mapped to its resource id and to its field name, then listed in sorted order and
 * copied into pinNamesArray. isDrawable then looks up names in that display form.
 */
package com.garrafen.poiloaderlite.model;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.garrafen.poiloaderlite.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.apache.commons.lang3.text.WordUtils;

/**
 * A helper class to collect pins/icons in the drawable folder
 *
 */
public class Pins {
    
	public HashMap<String, Integer> shownNameToID;
	public HashMap<String, String> shownNametoName;
	public ArrayList<String> shownNames;
	public HashMap<Integer, Drawable> shownNameIndextoDrawable;
	/**
	 * Written in the capitalized display form, the same form that isDrawable compares against.
	 */
	public static final String DEFAULT_MARKER = "Pin Red";
	public String[] pinNamesArray;
	
	private Context _context;
	private static final String TAG = Pins.class.getSimpleName(); 

	public Pins(Context context) {
		Log.d(TAG, "Pins created.");
	    shownNameToID = new HashMap<String, Integer>();
	    shownNametoName = new HashMap<String, String>();
	    shownNames = new ArrayList<String>();
	    shownNameIndextoDrawable = new HashMap<Integer, Drawable>();
	 
	    Field[] drawables = R.drawable.class.getFields();
	    
	    for (Field f : drawables) {
	        try {
	        	
	        	String fileID = f.getName(); 
	        	
	        	// Drawables without this prefix are skipped.
	        	if (fileID.startsWith("marker_"))
	            {
	        		String fileName = fileID.replace("marker_", "");
	        		fileName = fileName.replace("_", " ");
		     	// for R.drawable.marker_pin_red the name extracted is "pin red"
	        		
	        		fileName = WordUtils.capitalizeFully(fileName);
	        		// getInt reads the static resource id, and the object argument is ignored for
	        		// a static field.
	        		shownNameToID.put(fileName, f.getInt(drawables));
	        		shownNametoName.put(fileName, f.getName());
	        		shownNames.add(fileName);
	            
	            }
	        } catch (Exception e) {
	        	
	        	// Only getInt can throw before the puts, so a failing field is left out of every
	        	// collection and the loop moves on.
	        	Log.d(TAG, "Error getting pins"); 
	            e.printStackTrace();
	            
	        }
	    }
	    
	    if (!shownNames.isEmpty()) {
	    	// Uses natural String order, so "Pin Blue" sorts before "Pin Red".
	    	Collections.sort(shownNames);
	    }
        
        // The array is sized to the list, so toArray fills it in place; it has length zero when no
        // marker drawables exist.
        pinNamesArray = new String[this.shownNames.size()];
        pinNamesArray = this.shownNames.toArray(pinNamesArray);
			    
	}
	
	/**
	 * Exact, case-sensitive match, so "Pin Red" matches but "pin red" does not.
	 */
	public Boolean isDrawable(String shownName) {
		
		return shownNames.contains(shownName);
		
	}

}

/*
 * Implements Snippet as a serializable holder with extra display data (description, image, image
 * credits, coordinates) and played and warned flags. getAssetPriority does not return the priority
 * field. It looks up the linked asset number in associatedAssets and returns the value found
 * there, or 0 when the map is unset or lacks the key. The DBSnippet2 constructor copies only name,
 * type, asset and priority, so the id and every other field keep their defaults.
 */
package pt.jalsavo.jitt.geotools;

import android.location.Location;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import pt.jalsavo.jitt.dbtools.DBSnippet2;

public class SnippetObject implements Snippet, Serializable {
	
	@SuppressWarnings("unused")
	private static final String TAG = "SnippetObject";

	private static final long serialVersionUID = 1L;
	private String description;
	private String currentImage;
	private String currentImageCredits;
	private ArrayList<Location> coordinates;
	/**
	 * Raw map read by getAssetPriority. Keys are matched against the boxed int asset number, and
	 * values are cast to Integer.
	 */
	private HashMap associatedAssets = null;

	int asset = 0;
	int priority = 0;
	long snippet_id;
	String name;
	String type;
	boolean played;
	boolean warned;

	long listenAtPoi;

	GeoTools geo;

	/**
	 * Declared to throw because DBSnippet2.getAssetPriority can throw, and that exception passes
	 * straight to the caller.
	 */
	public SnippetObject(DBSnippet2 s) throws Exception {
		name = s.getName();
		type = s.getType();
		asset = s.getAssociatedAsset();
		priority = s.getAssetPriority();
	}

	
	
	public SnippetObject() {
		snippet_id = 0;
		priority = 0;
	}

	public String getCurrentImage() {
		return currentImage;
	}

	public void setCurrentImage(String currentImage) {
		this.currentImage = currentImage;
	}

	public void setCurrentImageCredits(String s) {
		this.currentImageCredits = s;
	}
	
	public String getCurrentImageCredits() {
		return currentImageCredits;
	}

	public void setDescription(String d) {
		this.description = d;
	}
	
	public String getDescription() {
		return (this.description);
	}
	

	public void setId(long id) {
		snippet_id = id;
		
	}

	public long getId() {
		return snippet_id;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String n) {
		name = n;
	}

	@Override
	public String getType() {
		return type;
	}

	@Override
	public void setType(String type) {
		this.type = type;
	}

	@Override
	public int getAssociatedAsset() {
		return asset;
	}

	@Override
	public void setAssociatedAsset(int asset) {
		this.asset = asset;
	}

	@Override
	public int getAssetPriority() {
		int result = 0;
		// The int key autoboxes to Integer, so only Integer keys match, and a non-Integer value
		// throws ClassCastException. Example: with {3→7}, asset 3 gives 7 and asset 4 gives 0.
		if (this.associatedAssets != null && this.associatedAssets.containsKey(asset)){
			result = (Integer) this.associatedAssets.get(asset); 
		}
		return result;
	}

	@Override
	public void setAssetPriority(int priority) {
		this.priority = priority;
	}

	public long getListenAtPoi() {
		return listenAtPoi;
	}

	public void setListenAtPoi(long listenAtPoi) {
		this.listenAtPoi = listenAtPoi;
	}

	public void setAssociatedAssets(HashMap associatedAssets) {
		this.associatedAssets = associatedAssets;
	}

	public HashMap getAssociatedAssets() {
		return associatedAssets;
	}

	/**
	 * Returns the primitive field boxed, so the result is never null.
	 */
	public Boolean getPlayed() {
		return played;
	}

	/**
	 * The Boolean argument is unboxed into a primitive field, so passing null throws
	 * NullPointerException.
	 */
	public void setPlayed(Boolean p) {
		this.played = p;
	}
	
	public boolean getWarned() {
		return warned;
	}

	public void setWarned(boolean b) {
		this.warned = b;
	}
	
	public void setCoordinates(ArrayList<Location> coordinates) {
		this.coordinates = coordinates;
		
	}

	public ArrayList<Location> getCoordinates() {
		return this.coordinates;
	}
}

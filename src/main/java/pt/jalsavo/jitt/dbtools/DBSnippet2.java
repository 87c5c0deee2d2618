/*
 * Data holder implementing Snippet, with names, texts, a listenAtPoi id, a played flag and a map
 * from asset id to priority. The int overloads read and write the priority of the asset chosen
 * with setAssociatedAsset, which starts at 0. The map starts empty rather than null, so writes
 * work without setup. fetchAssociatedAssets does nothing and never sets its flag.
 */
package pt.jalsavo.jitt.dbtools;

import java.util.HashMap;

import pt.jalsavo.jitt.geotools.Snippet;
import pt.jalsavo.jitt.geotools.SnippetObject;

public class DBSnippet2 implements Snippet {

	String snippet_id = "";
	String name = "";
	String description;
	String type;
	String teaser;
	String obs;
	long listenAtPoi;
	String city_id;
	boolean played;
	
	private int current_asset = 0;

	private HashMap associatedAssets = new HashMap();
	private boolean fetchedAssociatedAssets = false;
	
	@Override
	public long getListenAtPoi() {
		return listenAtPoi;
	}

	@Override
	public void setListenAtPoi(long assetid) {
		listenAtPoi = assetid;
	}

	public String getSnippet_id() {
		return snippet_id;
	}

	public void setSnippet_id(String snippet_id) {
		this.snippet_id = snippet_id;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getTeaser() {
		return teaser;
	}

	public void setTeaser(String teaser) {
		this.teaser = teaser;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getObs() {
		return obs;
	}

	public void setObs(String obs) {
		this.obs = obs;
	}

	public int getAssociatedAsset() {
		return current_asset;
	}
	
	public void setAssociatedAsset(int asset){
		this.current_asset = asset;
	}
	
	public int getAssetPriority() throws Exception{
		if(!fetchedAssociatedAssets)
			fetchAssociatedAssets();
		// Example: after setAssociatedAsset(3) and setAssetPriority(7), this returns 7. For an
		// asset with no entry it returns 0.
		return (int)getAssetPriority(current_asset);
	}
	
	public void setAssetPriority(int priority){
		try {
			// The int arguments widen to the long, long overload. Any exception is only printed.
			setAssetPriority(current_asset, priority);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void setAssetPriority(long asset_id, long priority) throws Exception
	{
		associatedAssets.put(asset_id, priority);
	}
	
	public long getAssetPriority(long asset) throws Exception
	{
		if(!fetchedAssociatedAssets)
			fetchAssociatedAssets();
		
		long result 	= 0;
		try{
			// An unknown asset ends in an exception that leaves the result at 0.
			result = (Long)(associatedAssets.get(asset));
		}catch(Exception e)
		{
			//No associated assets or no priority for this asset
		}
		return result;
	}
	
	public SnippetObject toSnippet() throws Exception {
		return new SnippetObject(this);
	}
	
	@Override
	public long getId() {
		return 0;
	}
	
	private void fetchAssociatedAssets() throws Exception {
	}

	@Override
	public Boolean getPlayed() {
		return played;
	}

	@Override
	public void setPlayed(Boolean played) {
		// A null argument throws NullPointerException when unboxed into the primitive field.
		this.played = played;
	}

}

package pt.jalsavo.jitt.geotools;

/**
 * An asset with a name, a type, a linked asset number and priority, a listen-at point id and its
 * own id. getAssetPriority is declared able to throw.
 */
public interface Snippet extends Asset {
	
	public String getName();

	public void setName(String n);

	public String getType();

	public void setType(String type);

	public int getAssociatedAsset();

	public void setAssociatedAsset(int asset);

	public int getAssetPriority() throws Exception;

	public void setAssetPriority(int priority);
	
	public long getListenAtPoi();
	
	public void setListenAtPoi(long poi_id);
	
	public long getId();
}

package pt.jalsavo.jitt.geotools;

/**
 * An interface that defines an Asset in JITT - a POI or a City
 */
public interface Asset {

	/**
	 * Implemented by both POIs and cities, so the same played flag serves either kind of asset.
	 */
	public long getId();
	public Boolean getPlayed();
	public String getName();
	public void setPlayed(Boolean played);

}

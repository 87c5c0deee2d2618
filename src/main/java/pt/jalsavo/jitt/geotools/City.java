package pt.jalsavo.jitt.geotools;

/**
 * An interface that defines a City in JITT 
 */
public interface City extends Asset {

	public long getId();
	public String getName();
	public void setId( long id );
	public void setName(String n);
	/**
	 * Coordinates are floats, so precision is limited to about seven significant digits.
	 */
	public float getLat();
	public float getLon();
	public void setLat(float lat);
	public void setLon(float lon);

}

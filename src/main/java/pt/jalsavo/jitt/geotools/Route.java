package pt.jalsavo.jitt.geotools;

/**
 * Marker interface only; it adds no methods to Asset.
 */
public interface Route extends Asset 
{
	/* Marker Interface */
	
}

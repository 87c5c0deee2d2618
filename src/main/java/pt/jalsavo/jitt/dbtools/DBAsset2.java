package pt.jalsavo.jitt.dbtools;

/**
 * Asset that holds a point's texts; inside is the id of the asset it stands in.
 */
public class DBAsset2 {

	private String name;
	/**
	 * Stays 0, a long's default, until setInside is called.
	 */
	private long inside;

	public void setName(String name) {
		this.name = name;
	}

	public void setInside(long inside) {
		this.inside = inside;
	}

	public long getInside() {
		return inside;
	}
}

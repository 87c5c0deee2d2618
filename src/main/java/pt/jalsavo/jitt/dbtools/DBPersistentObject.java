package pt.jalsavo.jitt.dbtools;

import java.io.Serializable;

/**
 * Base of the rows read from the content database: the row id and the table it comes from.
 */
public abstract class DBPersistentObject implements Serializable {

	/**
	 * Null until setTableName runs; each subclass writes its own table there.
	 */
	protected String table_name;
	private long id;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	/**
	 * Returns a new, empty instance of the concrete subclass.
	 */
	public abstract DBPersistentObject newPersistentObject();

	public abstract void setTableName();
}

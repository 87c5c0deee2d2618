package org.osmdroid.tileprovider.modules;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;

import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.ITileSource;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.mapbox.mapboxsdk.Bounds;

/**
 * Replaces osmdroid's MBTiles archive of the same name (it comes first on the classpath), whose
 * served versions lack the metadata getters the map calls: tiles and metadata of an MBTiles
 * SQLite file. Rows are stored flipped (TMS), so row = 2^zoom - y - 1.
 */
public class MBTilesFileArchive implements IArchiveFile {

	private final SQLiteDatabase database;

	private MBTilesFileArchive(SQLiteDatabase database) {
		this.database = database;
	}

	public static MBTilesFileArchive getDatabaseFileArchive(File file) throws SQLiteException {
		return new MBTilesFileArchive(SQLiteDatabase.openDatabase(file.getAbsolutePath(), null,
				SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS));
	}

	@Override
	public InputStream getInputStream(ITileSource tileSource, MapTile tile) {
		int row = (1 << tile.getZoomLevel()) - tile.getY() - 1;
		Cursor c = database.query("tiles", new String[] {"tile_data"}, "tile_column=? and tile_row=? and zoom_level=?",
				new String[] {Integer.toString(tile.getX()), Integer.toString(row), Integer.toString(tile.getZoomLevel())},
				null, null, null);
		try {
			return c.moveToFirst() ? new ByteArrayInputStream(c.getBlob(0)) : null;
		} finally {
			c.close();
		}
	}

	/** The "bounds" metadata: left,bottom,right,top in degrees. */
	public Bounds getBounds() {
		String[] b = metadata("bounds").split(",");
		return new Bounds(Double.parseDouble(b[3].trim()), Double.parseDouble(b[2].trim()),
				Double.parseDouble(b[1].trim()), Double.parseDouble(b[0].trim()));
	}

	public int getMinZoomLevel() {
		return Integer.parseInt(metadata("minzoom").trim());
	}

	public int getMaxZoomLevel() {
		return Integer.parseInt(metadata("maxzoom").trim());
	}

	private String metadata(String name) {
		Cursor c = database.query("metadata", new String[] {"value"}, "name=?", new String[] {name}, null, null, null);
		try {
			if (!c.moveToFirst()) throw new SQLiteException("no " + name + " in the MBTiles metadata");
			return c.getString(0);
		} finally {
			c.close();
		}
	}

	@Override
	public String toString() {
		return "MBTilesFileArchive [" + database.getPath() + "]";
	}
}

/*
 * Lets SQLiteOpenHelper open a database that ships in the assets. The constructor copies the asset
 * into the app's files folder when no copy exists yet. It then gives the helper that copy's
 * absolute path.
 */
package pt.jalsavo.jitt.db;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the content database in the app's files folder, copying the prebuilt one from the assets
 * on first open.
 */
public class DataBaseHelper extends SQLiteOpenHelper {

	public DataBaseHelper(Context context, String name, CursorFactory factory, int version) {
		// copyFromAssets runs inside the super call, so the file already exists when the helper
		// first opens it.
		super(context, copyFromAssets(context, name).getAbsolutePath(), factory, version);
	}

	private static File copyFromAssets(Context context, String name) {
		File db = context.getFileStreamPath(name);
		// An existing copy is never replaced, so a newer asset reaches only installs that have no
		// copy yet.
		if (!db.exists()) {
			db.getParentFile().mkdirs();
			try (InputStream in = context.getAssets().open(name); OutputStream out = new FileOutputStream(db)) {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
			} catch (IOException e) {
				// The partial copy is removed so the next open copies again instead of opening a
				// truncated file.
				db.delete();
				throw new IllegalStateException("cannot copy the content database " + name, e);
			}
		}
		return db;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	/**
	 * Empty, so raising the version leaves the copied data as it is.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}

package com.android.vending.expansion.zipfile;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Stands in for the APK expansion zip library's ZipResourceFile (not served by any registry):
 * reads one entry of an expansion zip and hands it out as a file descriptor.
 */
public class ZipResourceFile {

	private final ZipFile zip;

	public ZipResourceFile(String zipFileName) throws IOException {
		zip = new ZipFile(zipFileName);
	}

	/** The entry's bytes (copied to a temporary file), or null when the zip has no such entry. */
	public AssetFileDescriptor getAssetFileDescriptor(String assetPath) {
		ZipEntry entry = zip.getEntry(assetPath);
		if (entry == null) return null;
		try (InputStream in = zip.getInputStream(entry)) {
			// Any entry is copied out; the library gives null for compressed entries.
			File copy = File.createTempFile("zipentry", null);
			copy.deleteOnExit();
			Files.copy(in, copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return new AssetFileDescriptor(ParcelFileDescriptor.open(copy, ParcelFileDescriptor.MODE_READ_ONLY), 0, copy.length());
		} catch (IOException e) {
			return null;
		}
	}
}

package com.google.android.vending.expansion.downloader;

import java.io.File;
import java.util.Locale;

import android.content.Context;
import android.os.Environment;

import pt.jalsavo.jitt.R;

/**
 * Stand-in for the APK-expansion downloader library's helpers (the library is served by no
 * registry): the expansion file names and folder, and the texts for the download states.
 */
public class Helpers {

	/** Texts of the download states 1..19, in the order of the downloader's state numbers. */
	private static final int[] STATE_TEXTS = {
		R.string.state_idle, R.string.state_fetching_url, R.string.state_connecting, R.string.state_downloading,
		R.string.state_completed, R.string.state_paused_network_unavailable, R.string.state_paused_by_request,
		R.string.state_paused_wifi_disabled, R.string.state_paused_need_cellular_permission,
		R.string.state_paused_wifi_disabled, R.string.state_paused_network_unavailable, R.string.state_paused_roaming,
		R.string.state_paused_network_setup_failure, R.string.state_paused_sdcard_unavailable,
		R.string.state_failed_unlicensed, R.string.state_failed_fetching_url, R.string.state_failed_sdcard_full,
		R.string.state_failed_cancelled, R.string.state_failed };

	public static int getDownloaderStringResourceIDFromState(int state) {
		return state >= 1 && state <= STATE_TEXTS.length ? STATE_TEXTS[state - 1] : R.string.state_unknown;
	}

	/** "main." or "patch." + version + "." + package + ".obb" */
	public static String getExpansionAPKFileName(Context c, boolean mainFile, int versionCode) {
		return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
	}

	/** True when the file is in the expansion folder with the given size (or any size for 0). */
	public static boolean doesFileExist(Context c, String fileName, long fileSize, boolean deleteFileOnMismatch) {
		File file = new File(Environment.getExternalStorageDirectory() + "/Android/obb/" + c.getPackageName(), fileName);
		if (!file.exists()) return false;
		// A size of 0 accepts any length here; the library compares the length exactly, so 0 there
		// fits only an empty file.
		if (fileSize == 0 || file.length() == fileSize) return true;
		if (deleteFileOnMismatch) file.delete();
		return false;
	}

	/** For example "1.23MB / 4.56MB". */
	public static String getDownloadProgressString(long overallProgress, long overallTotal) {
		if (overallTotal == 0) return "";
		return String.format(Locale.US, "%.2fMB / %.2fMB", overallProgress / (1024.0f * 1024.0f),
				overallTotal / (1024.0f * 1024.0f));
	}
}

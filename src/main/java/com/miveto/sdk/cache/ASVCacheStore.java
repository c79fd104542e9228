package com.miveto.sdk.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.miveto.sdk.manager.ASVAdManager;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Keeps downloaded ad images as files in the app's cache folder, each recorded in the caching
 * table. A file is named after its UpdatedDate, so that cleanCaches finds its row.
 */
public class ASVCacheStore {

	public static final String CACHE_FOLDER = "asvcache";
	public static final long MAX_AGE_MILLIS = 7L * 24 * 60 * 60 * 1000;

	private static File getFolder(Context context) {
		File folder = new File(context.getCacheDir(), CACHE_FOLDER);
		folder.mkdirs();
		return folder;
	}

	/** Call while ASVAdManager.mySQLiteAdapter is open for writing. */
	public static void saveCacheFile(Context context, String url, Bitmap bitmap) {
		if (bitmap == null) {
			return;
		}
		File folder = getFolder(context);
		long updatedDate = System.currentTimeMillis();
		File file = new File(folder, String.valueOf(updatedDate));
		while (file.exists()) {
			file = new File(folder, String.valueOf(++updatedDate));
		}
		try {
			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			ASVAdManager.mySQLiteAdapter.insert(url, file.getAbsolutePath(), file.length(), updatedDate);
		} catch (Exception e) {
			e.printStackTrace();
			file.delete();
		}
	}

	/** The local copy of a cached URL, as a file:// URL. */
	public static String getCacheFile(Context context, String url) {
		return Uri.fromFile(new File(ASVAdManager.mySQLiteAdapter.getLocalFilename(url))).toString();
	}

	/** Removes the entries older than MAX_AGE_MILLIS, each one's file and row. */
	public static void cleanCaches(Context context) {
		long oldest = System.currentTimeMillis() - MAX_AGE_MILLIS;
		for (File file : getFolder(context).listFiles()) {
			if (Long.parseLong(file.getName()) < oldest) {
				ASVAdManager.mySQLiteAdapter.deleteRow(file.getName());
				file.delete();
			}
		}
	}
}

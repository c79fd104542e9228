/*
 * Checks the image cache and the log table. Display ads are shown twice to see that their images
 * are fetched only once. Expired entries are seeded by hand to see them cleaned. Log rows are
 * written, read back and deleted through the SQLite adapter.
 */
package com.miveto.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.webkit.WebView;

import com.miveto.sdk.cache.ASVCacheStore;
import com.miveto.sdk.cache.ASVSQLiteAdapter;
import com.miveto.sdk.manager.ASVAdManager;
import com.miveto.sdk.utils.ASVUtils;
import com.miveto.sdk.webview.ASVFSWebView;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

public class CacheAndLogTest extends AdTestBase {

	private static final String BANNER = "http://api-dev.adservice.example:8090/images/banner.png";

	/**
	 * calls is cleared first so that waitFor sees this request's last message and not one left
	 * from an earlier showing. The HTML returned is what the ad screen last loaded into its
	 * WebView.
	 */
	private String showDisplayAd() throws Exception {
		calls.clear();
		requestAd("1001", "Going to get Display Ads");
		ASVFSWebView screen = Robolectric.buildActivity(ASVFSWebView.class, startedIntent()).setup().get();
		WebView web = ReflectionHelpers.getField(screen, "mWebView");
		return shadowOf(web).getLastLoadDataWithBaseURL().data;
	}

	@Test
	public void displayAdImagesAreDownloadedOnceAndThenLoadedFromFiles() throws Exception {
		assertTrue(showDisplayAd().contains(BANNER));
		String second = showDisplayAd();

		// Across two showings, each image reaches the stub server exactly once.
		assertEquals(1, received("/images/banner.png").size());
		assertEquals(1, received("/images/frame.png").size());
		assertFalse(second, second.contains("http://api-dev.adservice.example:8090/images/"));
		assertTrue(second, second.contains("<img src=\"file:///"));
	}

	@Test
	public void cacheCanBeTurnedOff() throws Exception {
		ASVUtils.cacheEnable("OFF");
		showDisplayAd();
		assertTrue(showDisplayAd().contains(BANNER));
		// With the cache off, the SDK downloads nothing, and the page keeps its remote image URLs.
		assertEquals(0, received("/images/banner.png").size());
	}

	@Test
	public void expiredEntriesAreCleanedAndOthersKept() throws Exception {
		// The adapter is put in the static field that ASVCacheStore reads.
		ASVSQLiteAdapter adapter = ASVAdManager.mySQLiteAdapter = new ASVSQLiteAdapter(host).openToWrite();
		// Set one second past MAX_AGE_MILLIS (604,800,000 ms), and the file is named after this
		// time, because cleaning reads the age from the file name.
		long expired = System.currentTimeMillis() - ASVCacheStore.MAX_AGE_MILLIS - 1000;
		File old = new File(new File(host.getCacheDir(), ASVCacheStore.CACHE_FOLDER), String.valueOf(expired));
		old.getParentFile().mkdirs();
		assertTrue(old.createNewFile());
		adapter.insert("http://old.example/a.png", old.getPath(), 0, expired);
		// Named after the current time, so this entry is newer than the age limit and must
		// survive.
		ASVCacheStore.saveCacheFile(host, BANNER, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));

		ASVUtils.checkcache(host);
		assertFalse(old.exists());
		assertFalse(adapter.isUrlExist("http://old.example/a.png"));
		assertTrue(adapter.isUrlExist(BANNER));
		assertTrue(new File(adapter.getLocalFilename(BANNER)).exists());
	}

	@Test
	public void nullBitmapIsNotStoredAndOneMissingUrlMeansNotCached() {
		// saveCacheFile returns early for a null bitmap, so no row is written for that URL.
		ASVSQLiteAdapter adapter = ASVAdManager.mySQLiteAdapter = new ASVSQLiteAdapter(host).openToWrite();
		ASVCacheStore.saveCacheFile(host, "http://api-dev.adservice.example:8090/images/none.png", null);
		ASVCacheStore.saveCacheFile(host, BANNER, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));

		assertTrue(adapter.isExist(new java.util.ArrayList<String>(Arrays.asList(BANNER))));
		// isExist is true only when every URL in the list has a row; one missing URL makes it
		// false.
		assertFalse(adapter.isExist(new java.util.ArrayList<String>(
				Arrays.asList(BANNER, "http://api-dev.adservice.example:8090/images/none.png"))));
	}

	@Test
	public void logMessagesAreStoredReadAndCleared() {
		// setLog leaves the static adapter set, which is why it can be reopened for reading here.
		ASVUtils.setLog("ad shown", host);
		ASVSQLiteAdapter adapter = ASVAdManager.mySQLiteAdapter.openToRead();
		Cursor logs = adapter.queueAll();
		assertTrue(logs.moveToFirst());
		assertEquals("ad shown", logs.getString(logs.getColumnIndex(ASVSQLiteAdapter.KEY_LOG_MESSAGE)));
		// The stored time begins with a four-digit year, then month and day, joined by dashes.
		assertTrue(logs.getString(logs.getColumnIndex(ASVSQLiteAdapter.KEY_DATE_TIME)).matches("\\d{4}-\\d\\d-\\d\\d .*"));
		logs.close();

		adapter.deleteAllLogs();
		assertEquals(0, adapter.queueAll().getCount());
	}
}

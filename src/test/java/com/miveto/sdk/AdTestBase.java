/*
 * Sets up the host side that every test shares: a stub ad server and content handlers started once
 * per JVM, a fresh Activity and reset SDK statics before each test, and a listener that records
 * what it hears. waitFor drives the main looper until a condition holds. received and events read
 * back what the stub server got.
 */
package com.miveto.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.miveto.sdk.manager.ASVAdManager;
import com.miveto.sdk.utils.ASVAdListener;
import com.miveto.sdk.utils.ASVScreenReceiver;
import com.miveto.sdk.utils.ASVUtils;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import adserver.AdServer;
import host.ImageContentHandlerFactory;

/** Plays the host app: the stub ad server, the content handlers, an Activity and a listener. */
@RunWith(RobolectricTestRunner.class)
public abstract class AdTestBase {

	static {
		// The static block runs once when the class loads, so all subclasses share one server. If
		// the port is taken, class loading fails with the message below.
		ImageContentHandlerFactory.install();
		try {
			AdServer.start();
		} catch (Exception e) {
			throw new IllegalStateException("stop the stub ad server on port 8090 before the tests", e);
		}
	}

	/**
	 * Synchronized because listener callbacks and waitFor may touch the list from different
	 * threads.
	 */
	protected final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
	protected Activity host;

	@Before
	public void resetSdk() {
		// These SDK statics outlive a test, so each one is set back to a known value to keep tests
		// independent.
		ASVAdManager.mySQLiteAdapter = null;
		ASVUtils.cacheEnable("ON");
		ASVUtils.jsEnable("OFF");
		ASVUtils.VideoDebugEnable("OFF");
		ASVScreenReceiver.wasScreenOn = true;
		AdServer.requests.clear();
		host = Robolectric.buildActivity(Activity.class).setup().get();
	}

	protected ASVAdManager manager() {
		// The same Activity is passed as both constructor arguments.
		ASVAdManager manager = new ASVAdManager(host, host);
		// String callbacks record their message; boolean callbacks record a fixed word, so order
		// can be asserted in a single list.
		manager.setAdListener(new ASVAdListener() {
			public void attemptingToFetchAd(String code) { calls.add(code); }
			public void adOpened(boolean opened) { calls.add("opened"); }
			public void failedToReceiveAd(String code) { calls.add(code); }
			public void userClosedAd(boolean closed) { calls.add("closed"); }
			public void userClickedThrough(boolean clicked) { calls.add("clicked"); }
		});
		return manager;
	}

	/** Requests an ad for siteId in the DEV environment and waits until the listener hears last. */
	protected void requestAd(String siteId, String last) throws Exception {
		requestAd(manager(), siteId, last);
	}

	protected void requestAd(ASVAdManager manager, String siteId, String last) throws Exception {
		manager.init("{\"env\":\"DEV\",\"siteId\":\"" + siteId + "\",\"act\":\"act-9\",\"pos\":\"top\","
				+ "\"frame\":\"f1\",\"width\":\"320\",\"height\":\"50\",\"seg\":\"s1\"}");
		waitFor(() -> calls.contains(last));
	}

	/**
	 * Polls up to 800 times, idling the main looper and sleeping 10 ms each round, which is at
	 * least 8 seconds. The final check also catches a condition that became true on the last
	 * round, and the error message shows what the listener heard.
	 */
	protected void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 800 && !condition.call(); i++) {
			// Idling runs callbacks that worker threads posted to the main looper, such as a
			// response handed back by a Handler created there.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		if (!condition.call()) {
			throw new AssertionError("timed out; listener heard " + calls);
		}
	}

	protected Intent startedIntent() {
		// Each call takes the next started intent off the queue, so a second call returns a later
		// one.
		return shadowOf(host).getNextStartedActivity();
	}

	/** The query parameters of each request that the stub server got for the given path. */
	protected static List<Map<String, String>> received(String path) {
		List<Map<String, String>> found = new ArrayList<Map<String, String>>();
		// Iterates over a copy because the server thread may add requests meanwhile.
		for (String request : new ArrayList<String>(AdServer.requests)) {
			URI uri = URI.create(request);
			if (uri.getPath().equals(path)) {
				Map<String, String> query = new LinkedHashMap<String, String>();
				// A request with no query gives the string "null", which has no "=", so the map
				// comes back empty. Splitting at the first "=" keeps any later "=" in the value,
				// and values stay undecoded.
				for (String pair : String.valueOf(uri.getRawQuery()).split("&")) {
					if (pair.contains("=")) {
						query.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
					}
				}
				found.add(query);
			}
		}
		return found;
	}

	/** The interactionEvent of each tracking event that the stub server got, in order. */
	protected static List<String> events() {
		List<String> events = new ArrayList<String>();
		// Keeps the order in which the server got the events, so tests can assert the exact
		// sequence.
		for (Map<String, String> query : received("/ads/event/track.gif")) {
			events.add(query.get("interactionEvent"));
		}
		return events;
	}
}

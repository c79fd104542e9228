/*
 * Checks ad requests from init to the listener: the query the stub server receives, the intent
 * that starts the ad screen, and the message reported for each failure. The siteId picks which
 * canned answer the stub server gives.
 */
package com.miveto.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.miveto.sdk.manager.ASVAdManager;
import com.miveto.sdk.utils.ASVEnvironment;
import com.miveto.sdk.webview.ASVFSWebView;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.apache.http.client.methods.HttpGet;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class AdRequestTest extends AdTestBase {

	@Test
	public void displayAnswerReachesListenerAndStartsAdScreen() throws Exception {
		requestAd("1001", "Going to get Display Ads");

		// The listener hears the attempt message first and the display-ad message last, with
		// nothing in between.
		assertEquals(Arrays.asList("Working to get Ads.", "Going to get Display Ads"), calls);
		Map<String, String> query = received("/ads/mobile/1001.mob").get(0);
		// Every init field except siteId comes back as a query parameter under its own name,
		// alongside fixed client and version values.
		assertEquals(Arrays.asList("act-9", "top", "f1", "320", "50", "s1", "androidsdk", "1.5.0"),
				Arrays.asList(query.get("act"), query.get("pos"), query.get("frame"), query.get("width"),
						query.get("height"), query.get("seg"), query.get("client"), query.get("version")));
		Intent intent = startedIntent();
		assertEquals(ASVFSWebView.class.getName(), intent.getComponent().getClassName());
		assertEquals("api-dev.adservice.example:8090", intent.getStringExtra("envURL"));
		// The frame style carries the marker comment that stands where the ad response goes.
		assertEquals(Boolean.TRUE, intent.getStringExtra("sdkFrameStyle").contains("<!-- adResponse -->"));
		// The event ids travel in a fixed order: the asr, creative and oas ids, then act, then the
		// siteId.
		assertArrayEquals(new String[] { "asr-3001", "cr-2001", "oas-1001", "act-9", "1001" },
				intent.getStringArrayExtra("eventValue"));
	}

	@Test
	public void requestWithoutEnvGoesToProductionAndUnreachableServerIsReported() throws Exception {
		ASVAdManager manager = manager();
		manager.init("{\"siteId\":\"1001\"}");
		// With no env, the request built by init targets the production host. The stub server does
		// not answer that host, so the failure arrives asynchronously and is reported as a server
		// error.
		HttpGet request = ReflectionHelpers.getField(manager, "getRequest");
		assertEquals("activity.adservice.example", request.getURI().getHost());
		waitFor(() -> !calls.isEmpty());
		assertEquals(Collections.singletonList("Something is wrong with the server"), calls);
		// An env name that is not known falls back to the dev host.
		assertEquals("api-dev.adservice.example:8090", ASVEnvironment.takeAction("unknown"));
	}

	@Test
	public void offlineDeviceAndMalformedRequestAreReported() {
		// JSON that cannot be parsed is reported synchronously, without waiting, and before any
		// attempt message.
		manager().init("{\"env\":");
		assertEquals(Collections.singletonList("Something is wrong with the server"), calls);
		calls.clear();
		ConnectivityManager connectivity = (ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, the offline message comes straight from init.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		manager().init("{\"env\":\"DEV\",\"siteId\":\"1001\"}");
		assertEquals(Collections.singletonList("Your device is not online."), calls);
	}

	@Test
	public void emptyAndUnparsableAnswersAreReported() throws Exception {
		requestAd("empty", "Oops! Server Timeout or Response is empty");
		requestAd("broken", "Something is wrong with the server");
		// The empty answer is reported with no attempt message before it, while the unparsable one
		// is preceded by the attempt message.
		assertEquals(Arrays.asList("Oops! Server Timeout or Response is empty", "Working to get Ads.",
				"Something is wrong with the server"), calls);
	}

	@Test
	public void answerBrokenOffIsReportedInsteadOfTheEarlierAd() throws Exception {
		ASVAdManager manager = manager();
		requestAd(manager, "1001", "Going to get Display Ads");
		calls.clear();
		// Reusing one manager shows that an answer cut off partway is reported as a timeout, and
		// the ad from the earlier request is not shown again.
		requestAd(manager, "cut", "Oops! Server Timeout or Response is empty");
		assertEquals(Collections.singletonList("Oops! Server Timeout or Response is empty"), calls);
	}

	@Test
	public void noAdIsReportedAndTrackedWithEachIdUnderItsOwnName() throws Exception {
		requestAd("4040", "Sorry! No Ads");
		assertEquals(Arrays.asList("Working to get Ads.", "Sorry! No Ads"), calls);
		Map<String, String> event = received("/ads/event/track.gif").get(0);
		// A no-ad answer sends one tracking event. Each id in it goes under its own parameter
		// name, and creativeId is "none".
		assertEquals("2", event.get("interactionEvent"));
		assertEquals("4040", event.get("siteId"));
		assertEquals("act-9", event.get("act"));
		assertEquals("oas-4040", event.get("oasId"));
		assertEquals("none", event.get("creativeId"));
		assertEquals(Boolean.TRUE, event.get("asrId").startsWith("asr-"));
	}
}

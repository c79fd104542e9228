/*
 * Drives a display ad screen built from the intent that a request started. The tests call its
 * JavaScript bridge, WebViewClient and WebChromeClient directly. They then check the tracking
 * events the stub server got, the listener calls, the activity result, and how the receivers react
 * to ringer and screen broadcasts.
 */
package com.miveto.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.miveto.sdk.utils.ASVScreenReceiver;
import com.miveto.sdk.utils.ASVUtils;
import com.miveto.sdk.webview.ASVCustomWebView;
import com.miveto.sdk.webview.ASVFSWebView;
import com.miveto.sdk.webview.ASVJSInterface;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

public class DisplayAdTest extends AdTestBase {

	private ActivityController<ASVFSWebView> screen;
	private ASVCustomWebView web;

	/**
	 * Reflection reaches the screen's private WebView so that its shadow's loaded page, bridge and
	 * clients can be inspected.
	 */
	private void openDisplayAd() throws Exception {
		requestAd("1001", "Going to get Display Ads");
		screen = Robolectric.buildActivity(ASVFSWebView.class, startedIntent()).setup();
		web = ReflectionHelpers.getField(screen.get(), "mWebView");
	}

	private String loadedHtml() {
		return shadowOf((WebView) web).getLastLoadDataWithBaseURL().data;
	}

	private ASVJSInterface jsInterface() {
		// Returns null when no bridge is registered under that name.
		return (ASVJSInterface) shadowOf((WebView) web).getJavascriptInterface("jsinterface");
	}

	@Test
	public void displayAdOpensShowsAndClosesThroughJsBridge() throws Exception {
		openDisplayAd();
		assertTrue(loadedHtml(), loadedHtml().contains("<body> <a href=\"http://www.example.com/offer\"><img src="));
		// The annotation must be present exactly on the methods whose names do not start with
		// "set".
		for (Method method : ASVJSInterface.class.getDeclaredMethods()) {
			// the page reaches only the methods that WebView exposes
			assertEquals(method.getName(), !method.getName().startsWith("set"), method.isAnnotationPresent(JavascriptInterface.class));
		}
		// exitApp finishes the screen with result code 1. It also sends event "14" after the "6"
		// sent on opening, and the listener hears opened and then closed.
		jsInterface().exitApp();
		assertTrue(screen.get().isFinishing());
		assertEquals(1, shadowOf(screen.get()).getResultCode());
		screen.destroy();

		assertEquals(Arrays.asList("6", "14"), events());
		assertEquals(Arrays.asList("Working to get Ads.", "Going to get Display Ads", "opened", "closed"), calls);
	}

	@Test
	public void closeButtonClosesEvenWhenItsEventFailsAndOldDevicesGetNoJavaBridge() throws Exception {
		openDisplayAd();
		// Points the close event at a local port where the request fails; the screen must still
		// finish.
		ReflectionHelpers.setField(screen.get(), "envURL", "localhost:9");
		jsInterface().exitApp();
		assertTrue(screen.get().isFinishing());

		calls.clear();
		int sdk = Build.VERSION.SDK_INT;
		// SDK_INT is faked as 16 only while the screen is built, and restored in finally so later
		// tests see the real value. At that level no bridge is added.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 16);
		try {
			openDisplayAd();
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
		assertNull(jsInterface());
	}

	@Test
	public void jsSdkAnswerIsShownWithoutFrameStyle() throws Exception {
		ASVUtils.jsEnable("ON");
		requestAd("1001", "Going to get Display Ads");
		// With JS on, the request goes to the JS path, and the intent carries no frame style.
		assertEquals(1, received("/ads/mobilejs/1001.mobjs").size());
		Intent intent = startedIntent();
		assertNull(intent.getStringExtra("sdkFrameStyle"));

		screen = Robolectric.buildActivity(ASVFSWebView.class, intent).setup();
		web = ReflectionHelpers.getField(screen.get(), "mWebView");
		// The page shown is exactly the raw ad response, with no frame around it.
		assertEquals(intent.getStringExtra("adResponse"), loadedHtml());
	}

	@Test
	public void onlyHttpLinksOpenInBrowserAndCountAsClicks() throws Exception {
		openDisplayAd();
		// A non-http link is left to the WebView (false) and sends no event.
		assertFalse(shadowOf((WebView) web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:123"));
		assertEquals(Collections.singletonList("6"), events());

		// An http link is handled (true): it sends event "7", tells the listener about the click,
		// and opens a VIEW intent for the link.
		assertTrue(shadowOf((WebView) web).getWebViewClient().shouldOverrideUrlLoading(web, "http://www.example.com/offer"));
		assertEquals(Arrays.asList("6", "7"), events());
		assertTrue(calls.contains("clicked"));
		Intent browser = shadowOf(screen.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(Uri.parse("http://www.example.com/offer"), browser.getData());
	}

	@Test
	public void actionButtonSendsItsEventOnlyWhenItHasOne() throws Exception {
		openDisplayAd();
		// A null event value sends nothing. A value such as "31" is sent as the interactionEvent
		// itself, and the screen's result code is 1.
		jsInterface().actionButton(null, "http://www.example.com/offer");
		assertEquals(Collections.singletonList("6"), events());
		jsInterface().actionButton("31", "http://www.example.com/offer");
		assertEquals(Arrays.asList("6", "31"), events());
		assertEquals(1, shadowOf(screen.get()).getResultCode());
	}

	@Test
	public void customViewOfAnyKindIsShownAndBackKeyLeavesIt() throws Exception {
		openDisplayAd();
		// Any plain View is accepted as a custom view, and the back key is consumed to leave it.
		shadowOf((WebView) web).getWebChromeClient().onShowCustomView(new View(screen.get()), () -> { });
		assertTrue(web.inCustomView());
		assertTrue(screen.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertFalse(web.inCustomView());
	}

	@Test
	public void html5VideoShowsOneLoadingDialogAndStopsTrackingWhenHidden() throws Exception {
		openDisplayAd();
		WebChromeClient chrome = shadowOf((WebView) web).getWebChromeClient();
		// A focused VideoView inside a FrameLayout looks like an HTML5 video to the chrome client.
		FrameLayout frame = new FrameLayout(screen.get());
		VideoView video = new VideoView(screen.get());
		frame.addView(video);
		video.requestFocus();
		chrome.onShowCustomView(frame, () -> { });
		chrome.getVideoLoadingProgressView();
		chrome.getVideoLoadingProgressView();
		// Two requests for the progress view still show only one dialog.
		assertEquals(1, ShadowDialog.getShownDialogs().size());

		shadowOf(video).getOnPreparedListener().onPrepared(null);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// Preparing the video dismisses the dialog and sends event "17".
		assertEquals(Arrays.asList("6", "17"), events());
		Handler tracking = ReflectionHelpers.getField(web, "fireEventHandler");
		web.hideCustomView();
		// Hiding the custom view removes the pending tracking task from its handler.
		assertFalse(tracking.hasCallbacks(ReflectionHelpers.getField(web, "fireEventTask")));
	}

	@Test
	public void receiversFollowRingerModeAndScreenWhileAdRuns() throws Exception {
		openDisplayAd();
		AudioManager audio = (AudioManager) host.getSystemService(Context.AUDIO_SERVICE);
		// The silent ringer mutes the music stream, and screen-off clears wasScreenOn once the
		// looper delivers the broadcasts.
		audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		host.sendBroadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION));
		host.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		ShadowLooper.idleMainLooper();
		assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
		assertFalse(ASVScreenReceiver.wasScreenOn);

		audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		// After the ringer goes back to normal, a volume of 1 is raised to the stream maximum and
		// the stream is unmuted.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
		host.sendBroadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION));
		host.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		ShadowLooper.idleMainLooper();
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
		assertTrue(ASVScreenReceiver.wasScreenOn);

		screen.destroy();
		// Destroying the screen unregisters every receiver it registered.
		assertTrue(shadowOf(screen.get().getApplication()).getRegisteredReceivers().isEmpty());
	}
}

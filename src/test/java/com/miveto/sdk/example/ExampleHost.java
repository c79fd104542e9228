/*
 * Drives the ad SDK from a Robolectric test the way an app would: a host Activity creates an
 * ASVAdManager, passing itself as both constructor arguments and as listener, and hands it the
 * request JSON from the ad.request system property. The test then runs the main looper until the
 * Activity has started another Activity, builds that screen from the captured Intent, and walks
 * its view tree, printing what each visible view shows. The listener callbacks only print their
 * arguments.
 */
package com.miveto.sdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.miveto.sdk.manager.ASVAdManager;
import com.miveto.sdk.utils.ASVAdListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import host.ImageContentHandlerFactory;

/**
 * The example: an app's Activity that asks the SDK for an ad, with Robolectric playing Android.
 * Run it as the README says, with the stub ad server running.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

	/** What an app does. */
	public static class HostActivity extends Activity implements ASVAdListener {

		void showAd(String requestJson) {
			ASVAdManager manager = new ASVAdManager(this, this);
			manager.setAdListener(this);
			manager.init(requestJson);
		}

		public void attemptingToFetchAd(String code) { System.out.println("attemptingToFetchAd: " + code); }
		public void adOpened(boolean opened) { System.out.println("adOpened: " + opened); }
		public void failedToReceiveAd(String code) { System.out.println("failedToReceiveAd: " + code); }
		public void userClosedAd(boolean closed) { System.out.println("userClosedAd: " + closed); }
		public void userClickedThrough(boolean clicked) { System.out.println("userClickedThrough: " + clicked); }
	}

	/** The host's part: start the app, wait for the SDK's answer, build the ad screen it started. */
	@Test
	public void run() throws Exception {
		// The image content handler must be installed before the SDK opens any connection, so
		// image responses come back as streams; a second install is ignored.
		ImageContentHandlerFactory.install();
		HostActivity app = Robolectric.buildActivity(HostActivity.class).setup().get();
		app.showAd(System.getProperty("ad.request"));

		Intent started = null;
		// Polls at most 600 times, running pending main-looper tasks and then sleeping 10 ms each
		// time, which gives the SDK roughly six seconds; the loop stops at the first started
		// Intent.
		for (int i = 0; i < 600 && started == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
			started = shadowOf(app).getNextStartedActivity();
		}
		// With no started screen, the test returns without failing.
		if (started == null) {
			System.out.println("No ad screen was started.");
			return;
		}
		System.out.println("Ad screen: " + started.getComponent().getClassName());
		// The class is loaded from the Intent's component name so that Robolectric can build the
		// screen with that same Intent.
		Class<? extends Activity> screen = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
		show(Robolectric.buildActivity(screen, started).setup().get().getWindow().getDecorView());
	}

	/**
	 * Prints each visible view depth-first, and a hidden view's whole subtree is skipped. WebView
	 * is checked before ViewGroup because WebView is itself a ViewGroup, so its children are never
	 * visited.
	 */
	private static void show(View view) {
		if (!view.isShown()) {
			return;
		} else if (view instanceof WebView) {
			System.out.println("WebView shows: " + shadowOf((WebView) view).getLastLoadDataWithBaseURL().data);
		} else if (view instanceof VideoView) {
			System.out.println("VideoView plays: " + shadowOf((VideoView) view).getVideoPath());
		} else if (view instanceof ImageView) {
			// Prints only whether a drawable is set.
			System.out.println("ImageView shows an image: " + (((ImageView) view).getDrawable() != null));
		} else if (view instanceof TextView) {
			System.out.println("TextView shows: " + ((TextView) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				show(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}

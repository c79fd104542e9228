/*
 * Drives a video ad screen built from the intent that a request started. It steps a fake clock for
 * playback and calls the shadow VideoView's listeners directly. The tests check the video URL
 * chosen for the network type, skip timing, completion, full-screen toggles, background-image
 * failures and the orientation callbacks. Tracking events and listener calls are read back from
 * the shared base.
 */
package com.miveto.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.miveto.sdk.manager.ASVAdManager;
import com.miveto.sdk.sensor.ASVOrientationListener;
import com.miveto.sdk.sensor.ASVOrientationManager;
import com.miveto.sdk.videoview.ASVCustomVideoView;
import com.miveto.sdk.videoview.ASVFSVideoView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

public class VideoAdTest extends AdTestBase {

	private static final String BACKGROUND = "http://api-dev.adservice.example:8090/images/background.png";
	private ActivityController<ASVFSVideoView> screen;
	private ASVCustomVideoView video;

	/**
	 * Waits until the background image is set and its URL is cached, because both arrive
	 * asynchronously after setup.
	 */
	private void openVideoAd() throws Exception {
		requestAd("1002", "Going to get Video Ads");
		openVideoAd(startedIntent());
		waitFor(() -> ((ImageView) field("mImageView")).getDrawable() != null
				&& ASVAdManager.mySQLiteAdapter.isUrlExist(BACKGROUND));
	}

	private void openVideoAd(Intent intent) throws Exception {
		screen = Robolectric.buildActivity(ASVFSVideoView.class, intent).setup();
		video = field("mVideoView");
		// Event "17" is sent only after the screen is set up, so later event lists can start from
		// a known point.
		waitFor(() -> events().contains("17"));
	}

	/**
	 * Gives the fake video a 30,000 ms duration before firing onPrepared, which starts playback.
	 */
	private void prepare() {
		shadowOf(video).setDuration(30000);
		shadowOf(video).getOnPreparedListener().onPrepared(null);
	}

	/** Playback reposts its tasks with no delay, so the looper is stepped, never idled. */
	private void play(long millis) {
		// Advances the fake clock and then runs a fixed 20 tasks. Idling would never return,
		// because the tasks keep reposting themselves.
		ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
		for (int i = 0; i < 20; i++) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
	}

	private <T> T field(String name) {
		return ReflectionHelpers.getField(screen.get(), name);
	}

	@Test
	public void videoAdPlaysAndSkipClosesIt() throws Exception {
		openVideoAd();
		assertTrue(ASVAdManager.mySQLiteAdapter.isUrlExist(BACKGROUND));
		// On the default network the 3G URL is played, and two start requests reach the server.
		assertEquals("http://api-dev.adservice.example:8090/videos/ad-3g.mp4", shadowOf(video).getVideoPath());
		assertEquals(2, received("/ads/event/start.gif").size());
		prepare();
		ImageButton skip = field("skip");
		play(4000);
		assertEquals("Ad ends in 30 seconds", ((TextView) field("mTv")).getText().toString());
		assertFalse(skip.isEnabled());
		play(1000);
		// The skip button stays disabled at 4 seconds of clock time and is enabled by 5 seconds.
		assertTrue(skip.isEnabled());

		skip.performClick();
		assertTrue(screen.get().isFinishing());
		screen.destroy();
		// Skipping closes the ad with event "14" and no completion event.
		assertEquals(Arrays.asList("6", "17", "14"), events());
		assertEquals(Arrays.asList("Working to get Ads.", "Going to get Video Ads", "opened", "closed"), calls);
	}

	@Test
	public void wifiNetworkPlaysWifiUrl() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) host.getSystemService(Context.CONNECTIVITY_SERVICE);
		// a device with no mobile radio
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
		openVideoAd();
		assertEquals("http://api-dev.adservice.example:8090/videos/ad-wifi.mp4", shadowOf(video).getVideoPath());
	}

	@Test
	public void completionSendsCompleteAndCloseEvents() throws Exception {
		openVideoAd();
		prepare();
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		assertTrue(screen.get().isFinishing());
		// Completion sends "21" and then "14", and the screen finishes.
		assertEquals(Arrays.asList("6", "17", "21", "14"), events());
	}

	@Test
	public void completionClosesEvenWhenItsEventsFail() throws Exception {
		openVideoAd();
		prepare();
		// The events are pointed at a local port where they fail; completion must still finish the
		// screen.
		ReflectionHelpers.setField(screen.get(), "envURL", "localhost:9");
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		assertTrue(screen.get().isFinishing());
	}

	@Test
	public void adWithoutBackgroundColorOrDecodableBackgroundStillPlays() throws Exception {
		// Invalid image data is now rejected, so decoding a non-image answer fails. Running async
		// tasks inline delivers that failure before the assertions.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		// the image download runs in line, so that its failure reaches the test
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		requestAd("1002", "Going to get Video Ads");
		Intent intent = startedIntent();
		// Both the background color and a decodable image are removed; the video must still play
		// with no drawable.
		intent.removeExtra("BackgroundColor");
		intent.putExtra("BackgroundImageUrl", "http://api-dev.adservice.example:8090/ads/mobile/broken.mob");
		openVideoAd(intent);
		prepare();
		assertFalse(screen.get().isFinishing());
		assertNull(((ImageView) field("mImageView")).getDrawable());
	}

	@Test
	public void tapsAndMaxToggleFullScreenAndInline() throws Exception {
		openVideoAd();
		View.OnTouchListener videoTap = shadowOf(video).getOnTouchListener();
		View.OnTouchListener backgroundTap = shadowOf((View) field("mImageView")).getOnTouchListener();
		ImageButton max = field("max");
		// Six toggles follow (two video taps, two max clicks and two background taps). The video
		// width switches to the display width and back.
		int inlineWidth = video.getWidth();

		videoTap.onTouch(video, null);
		ShadowLooper.idleMainLooper();
		assertEquals(screen.get().getWindowManager().getDefaultDisplay().getWidth(), video.getWidth());
		videoTap.onTouch(video, null);
		ShadowLooper.idleMainLooper();
		assertEquals(inlineWidth, video.getWidth());
		max.performClick();
		ShadowLooper.idleMainLooper();
		max.performClick();
		ShadowLooper.idleMainLooper();
		backgroundTap.onTouch(video, null);
		ShadowLooper.idleMainLooper();
		backgroundTap.onTouch(video, null);
		// The six toggles together produce exactly these four events, in this order, after the
		// opening ones.
		assertEquals(Arrays.asList("6", "17", "28", "27", "26", "25"), events());
		// playback went on: the video was not reopened from its start
		assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
	}

	@Test
	public void orientationReadingsAndEachNewUpSideReachListener() throws Exception {
		// The orientation sensor is added before the screen opens, so the screen finds it and
		// registers exactly one listener.
		SensorManager sensors = (SensorManager) host.getSystemService(Context.SENSOR_SERVICE);
		Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		shadowOf(sensors).addSensor(orientation);
		openVideoAd();
		assertEquals(1, shadowOf(sensors).getListeners().size());

		final List<String> heard = new ArrayList<String>();
		// Since the manager is already running, this call only replaces the listener and adds no
		// second registration.
		ASVOrientationManager.startListening(new ASVOrientationListener() {
			public void onOrientationChanged(float x, float y, float z) { heard.add(x + "," + y + "," + z); }
			public void onTopUp() { heard.add("top"); }
			public void onBottomUp() { heard.add("bottom"); }
			public void onRightUp() { heard.add("right"); }
			public void onLeftUp() { heard.add("left"); }
		});
		// Pitch -90 fires top, and -80 is still top, so no second top follows. Pitch 90 gives
		// bottom, roll 60 gives right and roll -60 gives left, each just after its reading.
		for (float[] values : new float[][] { { 1, -90, 0 }, { 2, -80, 0 }, { 3, 90, 0 }, { 4, 0, 60 }, { 5, 0, -60 } }) {
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(orientation, values).build());
		}
		assertEquals(Arrays.asList("1.0,-90.0,0.0", "top", "2.0,-80.0,0.0", "3.0,90.0,0.0", "bottom",
				"4.0,0.0,60.0", "right", "5.0,0.0,-60.0", "left"), heard);

		// Destroying the screen unregisters the sensor listener.
		screen.destroy();
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
	}
}

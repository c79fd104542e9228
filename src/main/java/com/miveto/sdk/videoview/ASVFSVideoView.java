/*
 * Plays a video ad in a landscape, full-screen activity, optionally framed over a background
 * image, and reports playback events to tracking URLs. onCreate reads the ad settings from the
 * intent extras and builds the views in one RelativeLayout through the get...View layout methods.
 * It then registers ringer and screen receivers and starts a thread whose run only messages
 * handler, which picks the mobile or Wi-Fi URL and starts playback on the main thread. After
 * preparation, three Handler loops share the view fields: remaining time, quartile events and the
 * skip cue. Touches and the max button switch the video between its frame and the whole display.
 */
package com.miveto.sdk.videoview;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.miveto.sdk.cache.ASVCacheStore;
import com.miveto.sdk.manager.ASVAdManager;
import com.miveto.sdk.sensor.ASVOrientationListener;
import com.miveto.sdk.sensor.ASVOrientationManager;
import com.miveto.sdk.utils.ASVConnectionUtils;
import com.miveto.sdk.utils.ASVConstant;
import com.miveto.sdk.utils.ASVRingModeReceiver;
import com.miveto.sdk.utils.ASVScreenReceiver;
import com.miveto.sdk.utils.ASVUtils;

import java.util.Map;

import org.json.JSONArray;

/**
 * The ASVFSVideoView class is responsible for the video playback on the device.
 */

public class ASVFSVideoView
	extends Activity
	implements Runnable, ASVOrientationListener, ASVConstant
{

	/**
	 * True only when a BackgroundImageUrl extra was given. Then touches and max switch the video
	 * between its frame and the whole display; otherwise they only show or hide the overlay.
	 */
	boolean                 isInlineVideo;
	/**
	 * Total length in ms, read in onPrepared; the quartile thresholds in fireEventTask are derived
	 * from it.
	 */
	private int				videoDuration;
	/**
	 * Each flag makes its quartile event fire once. They are tested in order, so 50% cannot be
	 * sent before 25%, nor 75% before 50%.
	 */
	private boolean         check25,
							check50,
							check75;
	/**
	 * Position in ms given to seekTo. It stays 0 for a new instance and is restored from saved
	 * state after a recreation.
	 */
	private int videoSeek;
	/**
	 * Factor from ASVUtils.getScale for the display size. It multiplies the pixel values from the
	 * extras (pads, sizes, background height) and the image's maximum size.
	 */
	private float scale;
	/**
	 * These hold the intent extras as strings; numbers are parsed with Integer.parseInt and colors
	 * with Color.parseColor where they are used. currentVideoPath is the path last given to the
	 * video view, so handler does not reload the same one.
	 */
	private String BackgroundImageUrl, VideoTopPad, VideoHeight, VideoLeftPad,
			VideoWidth, TapToWebUrl, AndroidWiFiUrl, Skippable, SkipCuePoint,
			Android3GUrl, VideoStartUrl, BackgroundOpacity, Text, FontColor,
			FontPadding, BackgroundHeight, FontSize,
			BackgroundColor, envURL, currentVideoPath;
	/**
	 * Passed unchanged into every EventURLType call.
	 */
	private String[] eventValue;
	private ImageView mImageView;
	private ImageButton learnMore, skip, max;
	private TextView mTv, pTv;
	private TableLayout mTl;
	private ASVCustomVideoView mVideoView;
	private RelativeLayout rl;
	private Display display;
	private ProgressBar spinner;
	/**
	 * lpVideo is kept because the touch and max handlers later change the margins of the params
	 * the video view was added with.
	 */
	private RelativeLayout.LayoutParams lpImage, lpVideo, lpText, lpTable, lProgressBarLayoutParms,lProgressBarTextLayoutParms;
	private static Context ctx;

	/**
	 * Fetches the background image off the main thread and shows it. The maximum size is the
	 * bitmap size times scale; for example a 400x300 bitmap at scale 1.5 gets a maximum of
	 * 600x450.
	 */
	private class DownloadImageTask
		extends AsyncTask<String, Void, Bitmap>
	{
		@Override
		protected Bitmap doInBackground(String... urls)
		{
			// A null URL yields a null bitmap, so onPostExecute leaves the image empty.
			if (urls[0] == null)
			{
				return null;
			}
			return ASVUtils.getImageFromWeb(urls[0]);
		}

		@Override
		protected void onPostExecute(final Bitmap bitmap)
		{
			// null when the data does not decode as an image
			if (bitmap != null)
			{
				mImageView.setMaxWidth((int) (bitmap.getWidth() * scale));
				mImageView.setMaxHeight((int) (bitmap.getHeight() * scale));
				mImageView.setImageBitmap(bitmap);
			}
		}
	}


	/**
	 * spinnerPosCenter is taken off the spinner's left margin. loadingTextPosCenter is 0, so the
	 * loading text gets no right margin.
	 */
	private int spinnerPosCenter = 80,loadingTextPosCenter=0;
	/**
	 * sBtn is a debug close button, shown only when ASVUtils.videoDebugToggle is set.
	 */
	private Button sBtn;
	private LayoutParams lpBtn;
	/**
	 * Both receivers are registered in onCreate and unregistered in onDestroy.
	 */
	private BroadcastReceiver mReceiver;
	private BroadcastReceiver mScreenReceiver;
	
	/** Primary Method initialization for Video */
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// requestWindowFeature must be called before any content is set, so these window settings
		// come ahead of setContentView.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		display = getWindowManager().getDefaultDisplay();
		scale = ASVUtils.getScale(display.getWidth(), display.getHeight());
		rl = new RelativeLayout(this);
		setContentView(rl);
		// The static ctx keeps the latest instance, so getContext returns whichever activity ran
		// onCreate last, until onDestroy lets it go.
		ctx = this;
		
		// Without extras every setting stays null: no background, a video sized to the display and
		// an unstyled duration text.
		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			BackgroundImageUrl = extras.getString("BackgroundImageUrl");
			VideoTopPad = extras.getString("VideoTopPad");
			VideoHeight = extras.getString("VideoHeight");
			VideoLeftPad = extras.getString("VideoLeftPad");
			VideoWidth = extras.getString("VideoWidth");
			TapToWebUrl = extras.getString("TapToWebUrl");
			VideoStartUrl = extras.getString("VideoStartUrl");
			AndroidWiFiUrl = extras.getString("AndroidWiFiUrl");
			Skippable = extras.getString("Skippable");
			SkipCuePoint = extras.getString("SkipCuePoint");
			Android3GUrl = extras.getString("Android3GUrl");
			Text = extras.getString("Text");
			FontColor = extras.getString("FontColor");
			FontPadding = extras.getString("FontPadding");
			BackgroundHeight = extras.getString("BackgroundHeight");
			FontSize = extras.getString("FontSize");
			BackgroundColor = extras.getString("BackgroundColor");
			BackgroundOpacity = extras.getString("BackgroundOpacity");
			envURL = extras.getString("envURL");
			eventValue = extras.getStringArray("eventValue");

		}
		// The thread's run only sends a message to handler, which was created on the main thread.
		// Its handleMessage therefore runs on the main thread after onCreate returns, when all the
		// listeners below are already set.
		new Thread(this).start();
		
		mReceiver = new ASVRingModeReceiver();
		IntentFilter filter = new IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION);
		registerReceiver(mReceiver, filter);
		mScreenReceiver = new ASVScreenReceiver();
		IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
		registerReceiver(mScreenReceiver, screenFilter);
		
		mImageView = new ImageView(this);
		mTv = new TextView(this);
		mVideoView = new ASVCustomVideoView(this);
		mTl = new TableLayout(this);
		spinner = new ProgressBar(this);		
		pTv = new TextView(this);
		sBtn = new Button(this);
		sBtn.setVisibility(View.INVISIBLE);
		
		// Opened before the isUrlExist lookup. It is closed on skip or in onDestroy.
		ASVAdManager.mySQLiteAdapter.openToWrite();
		// A background image makes the ad inline (see isInlineVideo below).
		if (BackgroundImageUrl != null)
		{
	
			ASVUtils.checkcache(getApplicationContext());
			// With caching on, a URL already recorded is shown from its cached file. Otherwise the
			// image is loaded from the web for display, and a second download saves it to the
			// cache.
			if(ASVUtils.cacheToggle)
			{
				if (ASVAdManager.mySQLiteAdapter.isUrlExist(BackgroundImageUrl)) 
				{
					String cacheUrl = ASVCacheStore.getCacheFile(getApplicationContext(), BackgroundImageUrl);	
					rl.addView(mImageView, getImageView(ASVUtils.stripLeadingAndTrailingQuotes(cacheUrl)));
				}
				else
				{
				rl.addView(mImageView, getImageView(BackgroundImageUrl));
				ASVUtils.checkcache(getApplicationContext());
				// the download blocks, so it runs off the main thread
				new Thread(new Runnable()
				{
					public void run()
					{
						Bitmap bmp = ASVUtils.getImageFromWeb(BackgroundImageUrl);
						ASVCacheStore.saveCacheFile(getApplicationContext(), BackgroundImageUrl, bmp);
					}
				}).start();
				}
			}
			else
			{
				rl.addView(mImageView, getImageView(BackgroundImageUrl));
			}
		isInlineVideo = true;	
		}
		// Views added later are drawn above earlier ones, so the image lies at the back and the
		// toolbar table on top.
		rl.addView(mVideoView, getVideoPlayer());
		rl.addView(spinner, getProgressBar());
		rl.addView(pTv, getProgressBarText());
		rl.addView(mTv, getDurationView());
		// getFunctionbarView creates skip, learnMore and max. The listeners below depend on it having
		// run first.
		rl.addView(mTl, getFunctionbarView());
		// Toolbar and time text stay hidden until onPrepared shows them.
		mTl.setVisibility(View.INVISIBLE);
		mTv.setVisibility(View.INVISIBLE);
		if (ASVUtils.videoDebugToggle)
		{
			sBtn.setVisibility(View.VISIBLE);
			sBtn.setHeight(60);
			sBtn.setWidth(80);
			sBtn.setText("Skip");
			rl.addView(sBtn, getSkipToggleBtn());

		}

		// Hides the loading indicators, records the duration, arms the skip cue and starts the
		// time and event loops.
		mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
		{
			public void onPrepared(final MediaPlayer mp)
			{
				spinner.setVisibility(View.INVISIBLE);
				pTv.setVisibility(View.INVISIBLE);
				videoDuration=mVideoView.getDuration();
				// Enable skip once the cue point (in seconds) is reached
				if (SkipCuePoint != null && Boolean.parseBoolean(Skippable))
				{
					// For example SkipCuePoint "5" enables skip 5000 ms after preparation.
					skipHandler.postDelayed(skipTimeTask,
							Integer.parseInt(SkipCuePoint) * 1000);
				}
				// Skip stays disabled until skipTimeTask runs. With no cue point, or an ad that is
				// not skippable, it stays disabled for the whole video.
				skip.setEnabled(false);
				mTl.setVisibility(View.VISIBLE);
				mTv.setVisibility(View.VISIBLE);
				// a video that is prepared again (the surface came back) keeps one of each task
				dHandler.removeCallbacks(mUpdateTimeTask);
				fireEventHandler.removeCallbacks(fireEventTask);
				// Each task reposts itself with post after every run, so once started it runs on
				// every pass of the main queue.
				dHandler.postDelayed(mUpdateTimeTask, 100);
				fireEventHandler.postDelayed(fireEventTask, 1000);
			}

		});

		// Also sends CLOSEAD. finish runs even if the requests throw.
		mVideoView
				.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
				{
					public void onCompletion(final MediaPlayer mp)
					{
						try
						{

						// On completion event 21 is sent, then 14, and then the activity closes,
						// whether or not the events got through.
						ASVConnectionUtils.doHttpUrlConnectionAction(ASVUtils
								.EventURLType(VIDEO_COMPLETE, envURL, getBaseContext(),eventValue));// Fire Event 21	
						ASVConnectionUtils.doHttpUrlConnectionAction(ASVUtils
							.EventURLType(CLOSEAD, envURL, getBaseContext(),eventValue));
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
						finish();
					}
				});
		// Returns false, so the error is not marked handled by this listener.
		mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener()
		{

			public boolean onError(MediaPlayer mp, int what, int extra) {
				return false;
			}
		});
		// The debug button closes the ad without sending any event.
		sBtn.setOnClickListener(new View.OnClickListener()
		{

			public void onClick(View v)
			{
				try
				{
					finish();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});
		// Clickable only after skipTimeTask has enabled it. It closes the database adapter and
		// sends CLOSEAD; finish runs even if that fails.
		skip.setOnClickListener(new View.OnClickListener()
		{

			public void onClick(final View v)
			{
				try
				{
					if (ASVAdManager.mySQLiteAdapter != null)
					{
						ASVAdManager.mySQLiteAdapter.close();
					}
					ASVConnectionUtils.doHttpUrlConnectionAction(ASVUtils
							.EventURLType(CLOSEAD, envURL, getBaseContext(), eventValue));
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				finish();
			}
		});

		// Pauses the video and opens TapToWebUrl in a viewing activity, then reports status 108
		// and sends CLICKEDAD. The activity stays open, and onResume starts playback again on
		// return.
		learnMore.setOnClickListener(new View.OnClickListener()
		{

			public void onClick(final View v)
			{
				try
				{
					mVideoView.pause();
					Uri uri = Uri.parse(TapToWebUrl);
					Intent it = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(it);
					ASVUtils.adListenerStatus(108);
					ASVConnectionUtils.doHttpUrlConnectionAction(ASVUtils
							.EventURLType(CLICKEDAD, envURL, getBaseContext(), eventValue));

				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}

		});

		// When inline, a video exactly the display's size goes back to its scaled frame and
		// margins, shows the overlay and sends the max-button event. Any other size fills the
		// display with the overlay hidden. When not inline, the button only hides the overlay.
		max.setOnClickListener(new View.OnClickListener()
		{

			public void onClick(final View v)
			{
				/*
				 * SECOND CASE OPTIONAl MAX RELOAD VIDEO TO Default State
				 */
				if(isInlineVideo)
					{
					if ((mVideoView.getWidth() == display.getWidth())
							&& (mVideoView.getHeight() == display.getHeight()))
					{							
						mVideoView
								.setDimensions(
										(int)(Integer.parseInt(VideoWidth) * scale),
										(int)(Integer.parseInt(VideoHeight) * scale));
						// Edits the same params object the video view was added with in onCreate.
						lpVideo.setMargins(
								(int)(Integer.parseInt(VideoLeftPad) * scale),
								(int)(Integer.parseInt(VideoTopPad) * scale), 0,
								0);
						mTv.setVisibility(View.VISIBLE);
						mTl.setVisibility(View.VISIBLE);
						// Calls start so playback carries on after the resize.
						checkVersionForVideoResume();
						try
						{

							ASVConnectionUtils
							.doHttpUrlConnectionAction(ASVUtils
									.EventURLType(USER_TAPS_INLINE_VIDEO_MAXBUTTON, envURL,
											getBaseContext(), eventValue));
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
					else
					{	
						mTv.setVisibility(View.INVISIBLE);
						mTl.setVisibility(View.INVISIBLE);
						lpVideo.setMargins(0, 0, 0, 0);
						mVideoView.setDimensions(display.getWidth(),
								display.getHeight());
						checkVersionForVideoResume();

					}
				}
				else
				{
					if ((mTv.getVisibility() == View.VISIBLE)
							&& (mTl.getVisibility() == View.VISIBLE))
					{
						mTv.setVisibility(View.INVISIBLE);
						mTl.setVisibility(View.INVISIBLE);
					}

				}

			}
		});
		// Same toggle as the max button, but an event is sent in both directions:
		// USER_TAPS_INLINE_VIDEO_PLAYER when shrinking, USER_TAPS_FULLSCREEN_VIDEO_PLAYER when
		// expanding. When not inline, each call flips the overlay's visibility. It runs for every
		// touch event delivered to the view.
		mVideoView.setOnTouchListener(new View.OnTouchListener() {
			
			public boolean onTouch(View v, MotionEvent event) {
				/*
				 * SECOND CASE OPTIONAl MAX RELOAD VIDEO TO Default State
				 */
				if(isInlineVideo)
				{
					
				

				if ((mVideoView.getWidth() == display.getWidth())
						&& (mVideoView.getHeight() == display.getHeight()))
				{							
					mVideoView
							.setDimensions(
									(int)(Integer.parseInt(VideoWidth) * scale),
									(int)(Integer.parseInt(VideoHeight) * scale));
					lpVideo.setMargins(
							(int)(Integer.parseInt(VideoLeftPad) * scale),
							(int)(Integer.parseInt(VideoTopPad) * scale), 0,
							0);
					mTv.setVisibility(View.VISIBLE);
					mTl.setVisibility(View.VISIBLE);
					checkVersionForVideoResume();
					try
					{

						ASVConnectionUtils
							.doHttpUrlConnectionAction(ASVUtils
									.EventURLType(USER_TAPS_INLINE_VIDEO_PLAYER, envURL,
											getBaseContext(), eventValue));
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}

				}
				else
				{
					try
					{

						ASVConnectionUtils
						.doHttpUrlConnectionAction(ASVUtils
								.EventURLType(USER_TAPS_FULLSCREEN_VIDEO_PLAYER, envURL,
										getBaseContext(), eventValue));
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					mTv.setVisibility(View.INVISIBLE);
					mTl.setVisibility(View.INVISIBLE);
					lpVideo.setMargins(0, 0, 0, 0);
					mVideoView.setDimensions(display.getWidth(),
							display.getHeight());
					checkVersionForVideoResume();

				}
				}
				else
				{
					if ((mTv.getVisibility() == View.VISIBLE)
							&& (mTl.getVisibility() == View.VISIBLE))
					{
						mTv.setVisibility(View.INVISIBLE);
						mTl.setVisibility(View.INVISIBLE);
					}
					else
					{
						mTv.setVisibility(View.VISIBLE);
						mTl.setVisibility(View.VISIBLE);
					}
					
					

				}
					
				
					
				// false leaves the touch event unconsumed.
				return false;
			}
		});
		// Touches on the background image use the same toggle, sending
		// USER_TAPS_INLINE_VIDEO_ADFRAME only when the video shrinks back to its frame.
		mImageView.setOnTouchListener(new View.OnTouchListener() {
			
			public boolean onTouch(View v, MotionEvent event) {

				if(isInlineVideo)
				{
					if ((mVideoView.getWidth() == display.getWidth())
							&& (mVideoView.getHeight() == display.getHeight()))
					{							
						mVideoView
								.setDimensions(
								 (int)(Integer.parseInt(VideoWidth) * scale),
								 (int)(Integer.parseInt(VideoHeight) * scale));
						lpVideo.setMargins(
								(int)(Integer.parseInt(VideoLeftPad) * scale),
								(int)(Integer.parseInt(VideoTopPad) * scale), 0,
								0);
						mTv.setVisibility(View.VISIBLE);
						mTl.setVisibility(View.VISIBLE);
						checkVersionForVideoResume();
						try
						{

							ASVConnectionUtils
							.doHttpUrlConnectionAction(ASVUtils
									.EventURLType(USER_TAPS_INLINE_VIDEO_ADFRAME, envURL,
											getBaseContext(), eventValue));
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}

					}
					else
					{	
						mTv.setVisibility(View.INVISIBLE);
						mTl.setVisibility(View.INVISIBLE);
						lpVideo.setMargins(0, 0, 0, 0);
						mVideoView.setDimensions(display.getWidth(),
								display.getHeight());
						checkVersionForVideoResume();

					}
				}
				else
				{
					if ((mTv.getVisibility() == View.VISIBLE)
							&& (mTl.getVisibility() == View.VISIBLE))
					{
						mTv.setVisibility(View.INVISIBLE);
						mTl.setVisibility(View.INVISIBLE);
					}
					else
					{
						mTv.setVisibility(View.VISIBLE);
						mTl.setVisibility(View.VISIBLE);
					}

				}

				return false;
			}
		});
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onRestoreInstanceState(android.os.Bundle)
	 */
	@Override	
	protected void onRestoreInstanceState(final Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		// Gives onResume the position saved by onSaveInstanceState.
		videoSeek = savedInstanceState.getInt("videoSeek");
	}

	/**
	 * With no call to super, the back key does nothing. The ad ends only through completion, skip,
	 * the debug button or a failed start.
	 */
	@Override
	public void onBackPressed()
	{
		
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		// Forces landscape again each time the activity becomes visible, then reports status 107.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		if (ASVOrientationManager.isSupported())
		{
			ASVOrientationManager.startListening(ASVFSVideoView.this);
		}
		ASVUtils.adListenerStatus(107);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		// wasScreenOn is static state kept by ASVScreenReceiver.
		if(ASVScreenReceiver.wasScreenOn)
		{
		checkVersionForVideoResume();
		}
		if (ASVOrientationManager.isSupported())
		{
			ASVOrientationManager.startListening(ASVFSVideoView.this);
		}
		// A negative saved position ends the ad.
		if (videoSeek < 0)
		{
			finish();
		}
		
		
		mVideoView.requestFocus();    
		checkVersionForVideoResume();
		// videoSeek is set in onSaveInstanceState and restored in onRestoreInstanceState. A new ad
		// starts from 0.
		mVideoView.seekTo(videoSeek);    
		mVideoView.start();
			
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause()
	{
		// Playback is paused and the orientation sensor released whenever the activity leaves the
		// foreground. The music stream is also set unmuted.
		if(ASVScreenReceiver.wasScreenOn)
		{
			mVideoView.pause();
		}
		super.onPause();
		mVideoView.pause();
		// the sensor is listened to again in onResume
		if (ASVOrientationManager.isSupported())
		{
			ASVOrientationManager.stopListening();
		}
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);		
		// setStreamMute(false) unmutes the music stream on every pause.
		am.setStreamMute(AudioManager.STREAM_MUSIC, false);
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// These pair with the registerReceiver calls in onCreate. Each instance registers each
		// receiver exactly once.
		unregisterReceiver(mReceiver);
		unregisterReceiver(mScreenReceiver);
		if (ASVAdManager.mySQLiteAdapter != null)
		{
			ASVAdManager.mySQLiteAdapter.close();
		}
		// Removes any pending message 0 on each handler; for handler that is a playback start not
		// yet handled. Status 109 is reported after.
		skipHandler.removeMessages(0);
		handler.removeMessages(0);
		dHandler.removeMessages(0);
		fireEventHandler.removeMessages(0);
		ASVUtils.adListenerStatus(109);
		if (ASVOrientationManager.isSupported())
		{
			ASVOrientationManager.stopListening();
		}
		// ctx is cleared only if it still points at this instance, so a newer activity keeps its
		// reference.
		if (ctx == this)
		{
			ctx = null;
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */	
	@Override
	protected void onSaveInstanceState(final Bundle outState)
	{
		// Current position in ms, read back in onRestoreInstanceState and used by onResume.
		videoSeek = mVideoView.getCurrentPosition();
		outState.putInt("videoSeek", videoSeek);
		super.onSaveInstanceState(outState);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onConfigurationChanged(android.content.res.Configuration)
	 */
	@Override
	public void onConfigurationChanged(final Configuration newConfig)
	{
		// A switch to portrait asks for landscape again.
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);			
		}

		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * @return Context
	 */
	public static Context getContext()
	{
		// Null before any onCreate and after the latest instance is destroyed.
		return ctx;
	}

	/**
	 * @return RelativeLayout.LayoutParams
	 */
	public LayoutParams getSkipToggleBtn()
	{
		// Pins the debug button to the top-right corner.
		lpBtn = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		lpBtn.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		lpBtn.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		return lpBtn;
	}

	/**
	 * @param image
	 * @return RelativeLayout.LayoutParams
	 */
	public RelativeLayout.LayoutParams getImageView(String image)
	{

		// Besides building the params, it starts the image download. The image is pinned top-left
		// and scaled with FIT_START.
		lpImage = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);
		new DownloadImageTask().execute(image);
		mImageView
				.setScaleType(ImageView.ScaleType.FIT_START);
		lpImage.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		lpImage.addRule(RelativeLayout.ALIGN_PARENT_TOP);

		return lpImage;

	}

	/**
	 * @return RelativeLayout.LayoutParams
	 */
	public RelativeLayout.LayoutParams getVideoPlayer()
	{
		// Margins are the pads times scale; for example VideoLeftPad "20" at scale 1.5 gives 30.
		// The framed size applies only with a background image; otherwise the video fills the
		// display.
		lpVideo = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		if (VideoTopPad != null && VideoLeftPad != null)
		{

			lpVideo.setMargins((int)(Integer.parseInt(VideoLeftPad) * scale),
					(int)(Integer.parseInt(VideoTopPad) * scale), 0, 0);

		}
		else
		{
			lpVideo.setMargins(0, 0, 0, 0);
		}

		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		
		if (VideoWidth != null && VideoHeight != null && BackgroundImageUrl!=null)
		{

			mVideoView
					.setDimensions(
							(int)(Integer.parseInt(VideoWidth) * scale),
							(int)(Integer.parseInt(VideoHeight) * scale));
		}
		else
		{
			mVideoView.setDimensions(display.getWidth(), display.getHeight());
		}

		mVideoView.requestFocus();		
		// Id 3 anchors getDurationView's ALIGN rules, so this method must run before
		// getDurationView, as it does in onCreate.
		mVideoView.setId(3);
		lpVideo.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		return lpVideo;
	}

	/**
	 * @return RelativeLayout.LayoutParams
	 */
	public RelativeLayout.LayoutParams getProgressBar()
	{
		
		// Places the 40x40 spinner at the frame's center, shifted left by spinnerPosCenter. For
		// example pads 20 and 10, size 320x240 at scale 1 give centre (180, 130) and margins (100,
		// 130).
		lProgressBarLayoutParms = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		if (VideoTopPad != null && VideoLeftPad != null && VideoWidth!=null && VideoHeight!=null)
		{
			int m = (int)(Integer.parseInt(VideoLeftPad) * scale) + (((int)(Integer.parseInt(VideoWidth) * scale))/2);
			int n= (int)(Integer.parseInt(VideoTopPad) * scale) + (((int)(Integer.parseInt(VideoHeight) * scale))/2);

			lProgressBarLayoutParms.setMargins(m-spinnerPosCenter, n , 0, 0);

		}
		else
		{
			lProgressBarLayoutParms.setMargins((display.getWidth()/2)-spinnerPosCenter, (display.getHeight()/2), 0, 0);
		}
		
		lProgressBarLayoutParms.height=40;
		lProgressBarLayoutParms.width=40;
		spinner.setVisibility(View.VISIBLE);
	
		return lProgressBarLayoutParms;
	}
	/**
	 * @return RelativeLayout.LayoutParams
	 */
	public RelativeLayout.LayoutParams getProgressBarText()
	{
		
		// Puts the loading text's top-left corner at the same frame center as the spinner, without
		// the left shift.
		lProgressBarTextLayoutParms = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		if (VideoTopPad != null && VideoLeftPad != null && VideoWidth!=null && VideoHeight!=null)
		{
			int m= (int)(Integer.parseInt(VideoLeftPad) * scale) + (((int)(Integer.parseInt(VideoWidth) * scale))/2);
			int n=(int)(Integer.parseInt(VideoTopPad) * scale) + (((int)(Integer.parseInt(VideoHeight) * scale))/2);

			lProgressBarTextLayoutParms.setMargins(m , n , -loadingTextPosCenter , 0);

		}
		else
		{
			lProgressBarTextLayoutParms.setMargins(display.getWidth()/2, (display.getHeight()/2), -loadingTextPosCenter, 0);
		}
		pTv.setText(LOADINGVIDEOTEXT);
		return lProgressBarTextLayoutParms;
	}
	/**
	 * @return RelativeLayout.LayoutParams
	 */
	public LayoutParams getDurationView()
	{
		// Lays the remaining-time text over the video's top-left corner. FontSize and FontPadding
		// are used unscaled; BackgroundHeight is multiplied by scale.
		lpText = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		lpText.addRule(RelativeLayout.ALIGN_TOP, mVideoView.getId());
		lpText.addRule(RelativeLayout.ALIGN_LEFT, mVideoView.getId());


		if (FontSize != null)
		{
			mTv.setTextSize(Integer.parseInt(FontSize));
		}

		if (BackgroundColor != null)
		{
			mTv.setBackgroundColor(Color.parseColor(BackgroundColor));
		}

		if (BackgroundHeight != null)
		{
			mTv.setHeight((int)(Integer.parseInt(BackgroundHeight) * scale));

		}

		if (FontPadding != null)
		{
			mTv.setPadding(Integer.parseInt(FontPadding), 0, 0, 0);
		}

		if (FontColor != null)
		{
			mTv.setTextColor(Color.parseColor(FontColor));
		}

		if (BackgroundOpacity != null && mTv.getBackground() != null)
		{
			// The alpha runs from 0 to 255. It applies only where BackgroundColor has given mTv a
			// background drawable.
			mTv.getBackground().setAlpha(Integer.parseInt(BackgroundOpacity));

		}
		return lpText;

	}
	/**
	 * @return RelativeLayout.LayoutParams
	 */
	public LayoutParams getFunctionbarView()
	{
		// A quarter of the display width is used to space the buttons. For example, 800 gives 200,
		// a 180 margin before learnMore and a 100 margin before max.
		int w = display.getWidth();
		w = w / 4;

		lpTable = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.FILL_PARENT);
		TableLayout.LayoutParams tlp;
		mTl.setWeightSum(1);
		mTl.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		mTl.setOrientation(LinearLayout.HORIZONTAL);
		TableRow tr = new TableRow(this);
		tr.setBackgroundResource(ASVUtils.getResourceID(getBaseContext(),
				"toolbarlandscape"));

		TableRow.LayoutParams trlp = new TableRow.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		trlp.gravity = Gravity.CENTER_HORIZONTAL;

		tr.setLayoutParams(trlp);

		// skip, learnMore and max are created only here, so this method must run before onCreate
		// sets their listeners.
		skip = new ImageButton(this);
		TableRow.LayoutParams skiptrlp = new TableRow.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		skiptrlp.gravity = Gravity.CENTER_VERTICAL;

		skip.setLayoutParams(skiptrlp);

		// Skip starts disabled; only a skippable ad enables it, at the cue point.
		skip.setBackgroundResource(ASVUtils.getResourceID(getBaseContext(),
				"skipdisabled"));
		tr.addView(skip);

		learnMore = new ImageButton(this);
		TableRow.LayoutParams learnMoretrlp = new TableRow.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		learnMoretrlp.setMargins(w-20, 0, 0, 0);
		learnMore.setLayoutParams(learnMoretrlp);
		learnMoretrlp.gravity = Gravity.CENTER;
		learnMore.setBackgroundResource(ASVUtils.getResourceID(getBaseContext(),
				"learnmore"));

		tr.addView(learnMore);

		max = new ImageButton(this);
		TableRow.LayoutParams maxtrlp = new TableRow.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		maxtrlp.setMargins(w/2, 0, 0, 0);
		max.setLayoutParams(maxtrlp);
		maxtrlp.gravity = Gravity.RIGHT;
		max.setBackgroundResource(ASVUtils.getResourceID(getBaseContext(), "max"));

		tr.addView(max);
		
		tlp = new TableLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		

		mTl.addView(tr, tlp);

		return lpTable;
	}

	/**
	 * skipTimeTask swaps in the enabled image and makes skip clickable. It is posted once from
	 * onPrepared.
	 */
	Handler skipHandler = new Handler();
	private Runnable skipTimeTask = new Runnable()
	{
		public void run()
		{
			skip.setBackgroundResource(ASVUtils.getResourceID(getBaseContext(),
					"skipenabled"));
			skip.setEnabled(true);
		}
	};

	Handler dHandler = new Handler();
	/**
	 * Shows remaining whole seconds. For example 60000 - 12500 = 47500 ms gives 47, placed between
	 * the beforeTime and afterTime parts that getDurationString returns for Text.
	 */
	private Runnable mUpdateTimeTask = new Runnable()
	{
		public void run()
		{
			int duration=mVideoView.getDuration()-mVideoView.getCurrentPosition();
			Map<String,String> m = ASVUtils.getDurationString(Text);
			mTv.setText(m.get("beforeTime") + ((duration)/1000) + m.get("afterTime"));
			dHandler.post(this);
		}
	};

	/**
	 * Runs on the thread started in onCreate and only hands the work to handler on the main
	 * thread.
	 */
	public void run()
	{
		handler.sendEmptyMessage(0);
	}

	/**
	 * A "mobile" network picks Android3GUrl; any other result picks AndroidWiFiUrl. An empty or
	 * null path ends the ad.
	 */
	Handler handler = new Handler()
	{
		public void handleMessage(final Message msg)
		{
			String videoPath = null;
			if("mobile".equals(ASVUtils.getNetWorkInfo(getBaseContext())))
			{	
				videoPath = Android3GUrl;	
			}
			else
			{
				videoPath = AndroidWiFiUrl;
			}
			try
			{
				if (videoPath == null || videoPath.length() == 0)
				{

					finish();
					return;
				}
				// For a new path, playback starts at videoSeek, then OPENAD and VIDEO_START are
				// sent, followed by each URL in the VideoStartUrl JSON array. Calling again with
				// the same path only resumes.
				if (!videoPath.equals(currentVideoPath) || mVideoView == null)
				{
					currentVideoPath = videoPath;
					mVideoView.setVideoPath(videoPath);
					mVideoView.seekTo(videoSeek);
					mVideoView.start();
					ASVConnectionUtils.doHttpUrlConnectionAction(ASVUtils
							.EventURLType(OPENAD, envURL, getBaseContext(), eventValue));
					ASVConnectionUtils.doHttpUrlConnectionAction(ASVUtils
							.EventURLType(VIDEO_START, envURL, getBaseContext(), eventValue));
					JSONArray arr = new JSONArray(VideoStartUrl);
					for (int i = 0; i < arr.length(); i++)
					{
						ASVConnectionUtils.doHttpUrlConnectionAction(arr
								.getString(i));
					}
					mVideoView.requestFocus();
				}
				else
				{
					mVideoView.start();
					mVideoView.requestFocus();
				}
			}
			catch (Exception e)
			{
				// Any exception in starting or reporting stops playback and closes the ad, even
				// after some events were already sent.
				if (mVideoView != null)
				{
					mVideoView.stopPlayback();
					finish();
				}
			}
		}
	};
	
	Handler fireEventHandler = new Handler();
	/**
	 * Each pass tests only the next unsent quartile, so at most one event is sent per pass.
	 * Exceptions are printed and the loop goes on. After the 75% event it only reposts itself.
	 */
	private Runnable fireEventTask = new Runnable()
	{
		public void run()
		{
			try{
				if (!check25)
				{
					
					// For example, with a 60000 ms video the 25% event fires once the position
					// passes 14814 ms, even when a seek jumps past the 25% mark.
					if (((int)((videoDuration) / 4.05) < mVideoView
							.getCurrentPosition()))
					{
						ASVConnectionUtils.doHttpUrlConnectionAction(ASVUtils
								.EventURLType(VIDEO_QUARTILE_1, envURL, getBaseContext(), eventValue));
						check25=true;
						
					}
				}
				else
				{
					if (!check50)
					{
						// For a 60000 ms video, the 50% event fires past 29850 ms.
						if (((int)(videoDuration / 2.01) < mVideoView
								.getCurrentPosition()))
						{
							ASVConnectionUtils.doHttpUrlConnectionAction(ASVUtils
									.EventURLType(VIDEO_MIDPOINT, envURL, getBaseContext(), eventValue));
							check50=true;
						}
					}
					else
					{
						if (!check75)
						{
						  // The 75% event uses a band. For a 60000 ms video it spans 42000 to
						  // 54000 ms.
						  if (((int)(videoDuration * .7)  < mVideoView
									.getCurrentPosition())
									&& (mVideoView.getCurrentPosition() < (int)(videoDuration * .9)))
							{
								
								ASVConnectionUtils.doHttpUrlConnectionAction(ASVUtils
										.EventURLType(VIDEO_QUARTILE_3, envURL, getBaseContext(), eventValue));
								check75=true;
							}
						}
					}
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			
			fireEventHandler.post(this);
		}
	};

	/**
	 * Called after each resize and from onResume so the video keeps playing.
	 */
	public void checkVersionForVideoResume() {		

		

		// Playback goes on from where it is; VideoView.resume() would reopen the video from the
		// start. Devices before API level 8 skip the call.
		if (Build.VERSION.SDK_INT >= 8) 
		{
			mVideoView.start();
		}
	}

	/**
	 * The orientation callbacks are empty, so the sensor started in onStart and onResume causes no
	 * action here.
	 */
	public void onOrientationChanged(float x, float y, float z) {
	}

	public void onTopUp() {
	}

	public void onBottomUp() {
	}

	public void onLeftUp() {
	}

	public void onRightUp() {
	}
}

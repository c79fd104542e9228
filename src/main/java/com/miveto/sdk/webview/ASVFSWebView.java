/*
 * Full-screen activity that shows one HTML ad in an ASVCustomWebView, taking the frame style, ad
 * markup, environment URL and event values from intent extras. onCreate reports the open event and
 * builds the HTML. It can serve that HTML through the SQLite adapter held by ASVAdManager, and it
 * wires ASVJSInterface callbacks for closing the ad and for action buttons. Ringer-mode and screen
 * on/off receivers live from onCreate to onDestroy. On configuration changes it re-sends the
 * orientation to the page and resumes any prepared video at its last polled position.
 */
package com.miveto.sdk.webview;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.VideoView;

import com.miveto.sdk.manager.ASVAdManager;
import com.miveto.sdk.utils.ASVConnectionUtils;
import com.miveto.sdk.utils.ASVConstant;
import com.miveto.sdk.utils.ASVRingModeReceiver;
import com.miveto.sdk.utils.ASVScreenReceiver;
import com.miveto.sdk.utils.ASVUtils;

import java.util.Map;

public class ASVFSWebView extends Activity implements ASVConstant {
	private ASVCustomWebView mWebView;
	private String htmlAD;
	private VideoView mVideoView;
	private String envURL;
	private String sdkFrameStyle;
	private String adResponse;
	private String[] eventValue;
	/**
	 * Set only after a configuration change finds a prepared video; onResume and onPause touch
	 * mVideoView only while it is true.
	 */
	private boolean bVideo;
	private BroadcastReceiver mReceiver;
	private BroadcastReceiver mScreenReceiver;
	private Context context;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
				
		// Without extras, all four fields stay null, and the view and event URLs are built from
		// nulls.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			sdkFrameStyle = extras.getString("sdkFrameStyle");
			adResponse = extras.getString("adResponse");
			envURL = extras.getString("envURL");
			eventValue = extras.getStringArray("eventValue");
		}

		mWebView = new ASVCustomWebView(this,envURL,eventValue);
		mWebView.setBackgroundColor(0); // This line is to make webview transparent  
		mWebView.setVerticalScrollBarEnabled(false);  
		mWebView.setHorizontalScrollBarEnabled(false); 
		mWebView.clearCache(true);
		
		
		// Created before the API check so the listeners set later still apply; below API 17 the
		// page cannot reach exitApp or actionButton.
		final ASVJSInterface jsInterface = new ASVJSInterface(mWebView);		
		// before API 17 every public method, getClass() too, is open to the ad's scripts
		if (Build.VERSION.SDK_INT >= 17) {
			mWebView.addJavascriptInterface(jsInterface, "jsinterface");
		}
		
		// Both receivers registered here are unregistered in onDestroy.
		mReceiver = new ASVRingModeReceiver();
		IntentFilter filter = new IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION);	
		registerReceiver(mReceiver, filter);
		mScreenReceiver = new ASVScreenReceiver();
		IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
		registerReceiver(mScreenReceiver, screenFilter);

		
		// send request to ad server		
    	try {
    		ASVUtils.adListenerStatus(107);
    		Log.i("event:",ASVUtils.EventURLType(OPENAD,envURL,getBaseContext(),eventValue));
			ASVConnectionUtils.doHttpUrlConnectionAction(
					ASVUtils.EventURLType(OPENAD,envURL,getBaseContext(),eventValue));
			// With a frame style, the ad response is placed into it; otherwise the raw response is
			// shown.
			if(sdkFrameStyle != null){
				htmlAD = ASVUtils.placeAdResponseValue(sdkFrameStyle,adResponse);
			}else{
				htmlAD = adResponse;
			}
			
			ASVUtils.checkcache(getApplicationContext());
			
			if(ASVUtils.cacheToggle){
				ASVAdManager.mySQLiteAdapter.openToRead();
		    	// If the URL found in the ad HTML is already stored, the HTML is loaded with its
		    	// URL rewritten by replaceUrl. Otherwise the HTML is loaded as is and stored
		    	// through loadInCache.
		    	if (ASVAdManager.mySQLiteAdapter.isExist(ASVUtils.findURLFromHTML(htmlAD))){ 
		    		webViewLoadData(mWebView,ASVUtils.replaceUrl(getApplicationContext(),htmlAD));	    		
		    	}else{
		    		webViewLoadData(mWebView,htmlAD);
		    		ASVAdManager.mySQLiteAdapter.openToWrite();     		
		    		ASVUtils.loadInCache(getApplicationContext(), htmlAD);
		    	}
		    	if(ASVAdManager.mySQLiteAdapter != null)
		    		ASVAdManager.mySQLiteAdapter.close();		    		
			}else{
				ASVUtils.checkcache(getApplicationContext());
				webViewLoadData(mWebView,htmlAD);
			}
		} catch (Exception e) {
			// Any failure in the block is only logged, and the layout below is still shown,
			// possibly without content.
			e.printStackTrace();
		}		

		// Shows the wrapper layout because the WebView already has mContentView as its parent.
		setContentView(mWebView.getLayout());	
		
		// Sends CLOSEAD, sets result code 1 and finishes the activity.
		jsInterface.setOnExitAppListener(new ASVOnExitAppListener() {	
			@Override
			public void onAppExit() {
				try {
					ASVConnectionUtils.doHttpUrlConnectionAction(
							ASVUtils.EventURLType(CLOSEAD,envURL,getBaseContext(),eventValue));
				} catch (Exception e) {
					e.printStackTrace();
				}
				setResult(1); //send on close message
				finish();
			}
		});
		
		// Sends the event named by eventId when it is non-null and sets result 1, but leaves the
		// activity open.
		jsInterface.setOnActionButtonListener(new ASVOnActionButtonListener() {		
			@Override
			public void onActionButtonClicked(String eventId, String destinationUrl) {
				try {
					if(eventId != null)
						ASVConnectionUtils.doHttpUrlConnectionAction(
								ASVUtils.EventURLType(eventId,envURL,getBaseContext(),eventValue));
				    setResult(1);
				} catch (Exception e) {
					e.printStackTrace();
				}	
			}
		});		
	}
	
	
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the WebView's back/forward state alongside the activity state.
		mWebView.saveState(outState);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);		
		setContentView(mWebView.getLayout());
		
		if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
			mWebView.loadUrl("javascript:updateOrientation(0);");
			if(mWebView.getVideoInfo().containsKey("vView")){
				Map<String,Object> m = mWebView.getVideoInfo();
				mVideoView = (VideoView)m.get("vView");
				bVideo = true;
				mVideoView.start();
				mVideoView.seekTo(mWebView.getSeekValue());
			}			
		}else if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
			mWebView.loadUrl("javascript:updateOrientation(90);");
			if(mWebView.getVideoInfo().containsKey("vView")){
				Map<String,Object> m = mWebView.getVideoInfo();
				mVideoView = (VideoView)m.get("vView");
				bVideo = true;
				mVideoView.start();
				mVideoView.seekTo(mWebView.getSeekValue());
			}
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// wasScreenOn is a static flag kept by ASVScreenReceiver; the video gets focus only when
		// it is true and a video was found.
		if(ASVScreenReceiver.wasScreenOn && bVideo){
			mVideoView.requestFocus();
		}
		
		mWebView.requestFocus();
		mWebView.invalidate();
		
	}

	@Override
	protected void onPause() {
		super.onPause();
		if(ASVScreenReceiver.wasScreenOn && bVideo){
			mVideoView.pause();
		}
		
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Unmutes the music stream on every pause.
		am.setStreamMute(AudioManager.STREAM_MUSIC, false);
	}
	
	@Override
	protected void onDestroy() {
		// Releases the receivers and the shared database adapter, then reports status 109.
		super.onDestroy();
		unregisterReceiver(mReceiver);
		unregisterReceiver(mScreenReceiver);
		if(ASVAdManager.mySQLiteAdapter != null)
			ASVAdManager.mySQLiteAdapter.close();
		
		ASVUtils.adListenerStatus(109);
	}
	
	@Override
	public void onStop() {
		super.onStop();		
		mWebView.stopLoading();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes a shown custom view and consumes the key; otherwise default back
		// handling applies.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mWebView.inCustomView()) {
				mWebView.hideCustomView();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event); 
	}
	
    /**
     * A null base URL makes the page load as about:blank, so relative links in the ad have no host
     * to resolve against.
     */
    private final void webViewLoadData(WebView web, String html) {
        web.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    }
}

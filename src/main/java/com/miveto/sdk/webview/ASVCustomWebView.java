/*
 * Wraps a JavaScript-enabled WebView in a stack of frame layouts so that full-screen HTML5 video
 * handed over by the chrome client can cover the page and later be removed. init builds the layout
 * tree and installs the two inner clients, and callers attach getLayout() rather than the view
 * itself. Taps on links beginning with HTTP are reported as click events and opened in an external
 * activity. A video found in the custom view gets start, quartile and completion events sent
 * through ASVConnectionUtils, while fireEventTask polls its position on fireEventHandler. The
 * envURL and eventValue given to the first constructor feed every event URL.
 */
package com.miveto.sdk.webview;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.miveto.sdk.utils.ASVConnectionUtils;
import com.miveto.sdk.utils.ASVConstant;
import com.miveto.sdk.utils.ASVUtils;

import java.util.HashMap;
import java.util.Map;

public class ASVCustomWebView extends WebView implements ASVConstant{
	/**
	 * One shared params instance that fills the parent; it is used to attach mBrowserFrameLayout
	 * to mLayout.
	 */
	static final FrameLayout.LayoutParams COVER_SCREEN_PARAMS =
			new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	/**
	 * mLayout is the root returned by getLayout. Beneath it, mBrowserFrameLayout stacks
	 * mContentView, which holds this WebView, under mCustomViewContainer, which holds any
	 * full-screen custom view.
	 */
	private FrameLayout mLayout;
	private FrameLayout mContentView;
	private FrameLayout mCustomViewContainer;
	private WebChromeClient.CustomViewCallback mCustomViewCallback;
	private FrameLayout mBrowserFrameLayout;
	private MyWebChromeClient mWebChromeClient;
	/**
	 * Non-null exactly while a custom view is shown; inCustomView, onKeyDown, onShowCustomView and
	 * onHideCustomView all branch on it.
	 */
	private View mCustomView;
	private Context mContext;
	/**
	 * Set only when the custom view's focused child is a VideoView; bVideo becomes true once that
	 * video has prepared, and getVideoInfo touches mVideoView only after that.
	 */
	private VideoView mVideoView;
	private ProgressDialog dialog;
	private boolean bVideo;
	/**
	 * Duration in milliseconds, read when the video prepares; the quartile thresholds in
	 * fireEventTask are derived from it.
	 */
	private int videoDuration;
	/**
	 * Last playback position in milliseconds recorded by fireEventTask, handed to ASVFSWebView so
	 * it can seek after a rotation.
	 */
	private int videoSeek;
	private String[] eventValue;
	private String envURL;
	/**
	 * Each flag latches one quartile event. They are never reset, so each quartile fires at most
	 * once per view instance, even if the video is replayed.
	 */
	private boolean check25,check50,check75;
	
	/**
	 * Pauses the video as a side effect, then returns it under "vView". Before any video has
	 * prepared it returns an empty map, so every caller must check the key first.
	 */
	public Map<String,Object> getVideoInfo(){
		Map<String,Object> m = new HashMap<String,Object>();
		if(bVideo){
			mVideoView.pause();
			m.put("vView",mVideoView);
		}
		return m;
	}
	
	public int getSeekValue(){
		return videoSeek;
	}
	
	/**
	 * The only constructor that sets envURL and eventValue; with the layout-inflation constructors
	 * both stay null, and those nulls reach every EventURLType call.
	 */
	public ASVCustomWebView(Context context,String envURL,String[] eventValue) {
		super(context);
		init(context);
		this.envURL = envURL;
		this.eventValue = eventValue;
	}

	public ASVCustomWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ASVCustomWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	/**
	 * The WebView is added to mContentView last, so its parent is mContentView; adding it
	 * elsewhere would fail, which is why the activity shows getLayout().
	 */
	private void init(Context context){
		mContext=context;
		

		mLayout = new FrameLayout(context);

		// Shared by mContentView and mCustomViewContainer so both fill the frame and stay centred.
		FrameLayout.LayoutParams centeredParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		centeredParams.gravity = Gravity.CENTER;
		
		mContentView = new FrameLayout(mContext);
		mContentView.setVisibility(View.VISIBLE);
		mContentView.setLayoutParams(centeredParams);

		mCustomViewContainer = new FrameLayout(mContext);
		mCustomViewContainer.setVisibility(View.VISIBLE);
		mCustomViewContainer.setLayoutParams(centeredParams);

		mBrowserFrameLayout = new FrameLayout(mContext);
		mBrowserFrameLayout.addView(mContentView);
		// Added after mContentView, so the custom view container is drawn on top of the page.
		mBrowserFrameLayout.addView(mCustomViewContainer);
		mLayout.addView(mBrowserFrameLayout, COVER_SCREEN_PARAMS);
		
		mWebChromeClient = new MyWebChromeClient();
		setWebChromeClient(mWebChromeClient);
		
		setWebViewClient(new MyWebViewClient());
		
		WebSettings settings = getSettings();
		settings.setBuiltInZoomControls(true);
		settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		settings.setSavePassword(true);
		settings.setSaveFormData(true);
		settings.setJavaScriptEnabled(true);
		settings.setSupportZoom(false);
		settings.setDomStorageEnabled(false);
		// Every load goes to the network rather than to the WebView cache.
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		
		mContentView.addView(this);
		
	}
	
	public FrameLayout getLayout() {
		return mLayout;
	}
	
	public boolean inCustomView() {
		return mCustomView != null;
	}
	
	/**
	 * Delegates to the chrome client, which returns at once when no custom view is shown.
	 */
	public void hideCustomView() {
		mWebChromeClient.onHideCustomView();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back walks the page history only while no custom view is shown; otherwise the key falls
		// through to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if ((mCustomView == null) && canGoBack()) {
				goBack();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private class MyWebViewClient extends WebViewClient {
		/**
		 * On every resource load, pushes the display rotation into the page's updateOrientation
		 * function. ROTATION_0 sends 0, and any other rotation, including 180 and 270, sends 90.
		 * It casts getContext() to Activity, so the view needs an Activity context.
		 */
		@Override
		public void onLoadResource (WebView view, String url) {
	
			Activity parent = (Activity )getContext();
			Display display = parent.getWindowManager().getDefaultDisplay();
			
			int orientation = 0;
	
			// getOrientation is used up to API 7 and getRotation from API 8; both return
			// Surface.ROTATION_* values.
			if(Build.VERSION.SDK_INT <= 7){
				orientation = display.getOrientation();
			}else if(Build.VERSION.SDK_INT >= 8){
				orientation = display.getRotation();
			}
			
			if(orientation == Surface.ROTATION_0){
				view.loadUrl("javascript:updateOrientation(0);");
			}else{
				view.loadUrl("javascript:updateOrientation(90);");	
			}
		}
		
		/**
		 * Intercepts URLs beginning with the HTTP constant: it sends the click status and the
		 * CLICKEDAD event, then hands the URL to whatever activity handles ACTION_VIEW. Returning
		 * true keeps the WebView from loading it. A failed event send is only logged, so the link
		 * still opens. Any other URL returns false and loads in place.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
    		if (url != null && url.startsWith(HTTP)) {
				try {
					ASVUtils.adListenerStatus(108);
					ASVConnectionUtils.doHttpUrlConnectionAction(
							ASVUtils.EventURLType(CLICKEDAD,envURL,mContext,eventValue));
				} catch (Exception e) {
					e.printStackTrace();
				}
				
    			view.getContext().startActivity(
    					new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    			return true;
    		} else {
    			return false;
    		}
    	}
	}
	
	private class MyWebChromeClient extends WebChromeClient {
		private Bitmap mDefaultVideoPoster;
		private View mVideoProgressView;

		/**
		 * Hides the page first, even on the early-return path. If a custom view is already shown,
		 * the new callback is told at once that its view is hidden, and the old view stays.
		 * Otherwise, when the view is a FrameLayout whose focused child is a VideoView,
		 * completion, prepared and error listeners are hooked onto it before the view is placed in
		 * the container.
		 */
		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			
			ASVCustomWebView.this.setVisibility(View.GONE);

			if (mCustomView != null) {
				callback.onCustomViewHidden();
				return;
			}
			
			if( view instanceof FrameLayout){
				FrameLayout fView = (FrameLayout) view;
				if(fView.getFocusedChild() instanceof VideoView){
					mVideoView = (VideoView)fView.getFocusedChild();
					// Sends VIDEO_COMPLETE, stops the player and closes the custom view; closing
					// it also removes fireEventTask from the handler.
					mVideoView.setOnCompletionListener( new MediaPlayer.OnCompletionListener(){

						@Override
						public void onCompletion(MediaPlayer mp) {
							try {
								ASVConnectionUtils.doHttpUrlConnectionAction(
										ASVUtils.EventURLType(VIDEO_COMPLETE,envURL,mContext,eventValue));
							} catch (Exception e) {
								e.printStackTrace();
							}
						
							mp.stop();
							hideCustomView();
						}
					});
									
					mVideoView.setOnPreparedListener(new  MediaPlayer.OnPreparedListener(){
						
						// Dismisses the spinner, so getVideoLoadingProgressView must already have
						// created dialog. It then starts playback, records the duration, sends
						// VIDEO_START and begins quartile polling one second later.
						@Override
						public void onPrepared(MediaPlayer mp) {
							dialog.dismiss();
							mVideoView.start();
							bVideo = true;
							videoDuration = mVideoView.getDuration();

							
							try {
								ASVConnectionUtils.doHttpUrlConnectionAction(
										ASVUtils.EventURLType(VIDEO_START,envURL,mContext,eventValue));
							} catch (Exception e) {
								e.printStackTrace();
							}
							
							fireEventHandler.postDelayed(fireEventTask,1000);
							

						}
					});
					
					mVideoView.setOnErrorListener(new  MediaPlayer.OnErrorListener(){
			            // Returning false reports the error as unhandled, so the player's default
			            // error handling runs.
			            public boolean onError(MediaPlayer mp, int what, int extra) {
			            	return false;
			            }
					});
				}
			}
			
			mCustomViewContainer.addView(view);
			mCustomView = view;
			mCustomViewCallback = callback;
			mCustomViewContainer.setVisibility(View.VISIBLE);
		}

		/**
		 * Undoes onShowCustomView in reverse: it removes the view, clears mCustomView, tells the
		 * WebView the view is gone, stops polling and shows the page again. A repeated call does
		 * nothing because mCustomView is already null.
		 */
		@Override
		public void onHideCustomView() {
			if (mCustomView == null)
				return;

			mCustomView.setVisibility(View.GONE);
			mCustomViewContainer.removeView(mCustomView);
			mCustomView = null;
			mCustomViewContainer.setVisibility(View.GONE);
			mCustomViewCallback.onCustomViewHidden();
			fireEventHandler.removeCallbacks(fireEventTask);

			ASVCustomWebView.this.setVisibility(View.VISIBLE);
		}

		@Override
		public Bitmap getDefaultVideoPoster() {

			// Decoded once, on first request, from the resource named default_video_poster, then
			// reused.
			if (mDefaultVideoPoster == null) {
				mDefaultVideoPoster = BitmapFactory.decodeResource(getResources(), ASVUtils.getResourceID(mContext,"default_video_poster"));
			}
			return mDefaultVideoPoster;
		}

		/**
		 * Shows a new spinner only when none is showing; cancelling it closes the custom view. The
		 * visible loading indicator is this dialog rather than the returned view.
		 */
		@Override
		public View getVideoLoadingProgressView() {

			if (dialog == null || !dialog.isShowing()) {
				dialog = new ProgressDialog(mContext);
				dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				dialog.setMessage(LOADINGVIDEOTEXT);
				dialog.getWindow().setGravity(Gravity.CENTER);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						onHideCustomView();
					}
				});
				dialog.show();

			}
			return mVideoProgressView;
		}

		/**
		 * Copies the page title to the host; mContext must be an Activity.
		 */
		@Override
		public void onReceivedTitle(WebView view, String title) {
			((Activity) mContext).setTitle(title);
		}

		/**
		 * Scales WebView progress from 0 to 100 into the window's 0 to 10000 range; for example,
		 * 45 becomes 4500.
		 */
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			((Activity) mContext).getWindow().setFeatureInt(Window.FEATURE_PROGRESS, newProgress * 100);
		}

		/**
		 * Asks the user about each geolocation request. Allow grants access, while Deny or
		 * cancelling the dialog refuses it, and the final false means the decision is not
		 * remembered.
		 */
		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin,
				final GeolocationPermissions.Callback callback) {
			new AlertDialog.Builder(mContext)
					.setMessage(origin + " wants to use your location.")
					.setPositiveButton("Allow", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface d, int which) {
							callback.invoke(origin, true, false);
						}
					})
					.setNegativeButton("Deny", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface d, int which) {
							callback.invoke(origin, false, false);
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface d) {
							callback.invoke(origin, false, false);
						}
					})
					.show();
		}
	}

	
	
	/**
	 * Bound to the looper of the thread that constructs the view, so fireEventTask runs on that
	 * thread.
	 */
	Handler fireEventHandler = new Handler();
	/**
	 * Each run records the current position and checks only the first pending quartile, in the
	 * order 25, 50, 75, so a later marker can never fire before an earlier one. Exceptions from
	 * the player or the network are logged and the loop continues, reposting itself until
	 * onHideCustomView removes it.
	 */
	private Runnable fireEventTask = new Runnable() {
		public void run() {
			try {
				videoSeek = mVideoView.getCurrentPosition();
				// 25%
				if(!check25){
					// For a 60000 ms video, 60000/4.05 gives 14814, so the first quartile fires
					// once the position passes 14814 ms.
					if((int)(videoDuration/4.05) < mVideoView.getCurrentPosition()){
						ASVConnectionUtils.doHttpUrlConnectionAction(
								ASVUtils.EventURLType(VIDEO_QUARTILE_1,envURL,mContext,eventValue));
						check25 = true;
					}
				}else if(!check50){ //50%
					// For 60000 ms, 60000/2.01 gives 29850, so the midpoint fires past 29850 ms.
					if((int)(videoDuration/2.01) < mVideoView.getCurrentPosition()){
						ASVConnectionUtils.doHttpUrlConnectionAction(
								ASVUtils.EventURLType(VIDEO_MIDPOINT,envURL,mContext,eventValue));
						check50 = true;			
					}
				}else if(!check75){ //75%
					// For 60000 ms the position must lie between 42000 and 54000. If it is past
					// 54000 when this branch is first reached, the third quartile is never sent.
					if((int)(videoDuration*0.7) < mVideoView.getCurrentPosition() 
							&& mVideoView.getCurrentPosition() < (int)(videoDuration*0.9)){
						ASVConnectionUtils.doHttpUrlConnectionAction(
								ASVUtils.EventURLType(VIDEO_QUARTILE_3,envURL,mContext,eventValue));
						check75 = true;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			fireEventHandler.post(this);
		}
	};
}

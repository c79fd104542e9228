/*
 * Requests one ad from the ad server and opens a screen to show it. init turns the request JSON
 * into parameters, builds a GET URL from them, sends it through ASVClient with this object as
 * listener, and starts a five-second timeout. onResponseReceived either gives way to a timeout
 * that has already fired or reads the body into result and calls getAds, which parses it and
 * starts a web view or video activity with the ad fields as intent extras. Each stage reports a
 * numeric status through ASVUtils.adListenerStatus. init must run first, because setEventMapValue
 * and the timeout rely on fields it sets.
 */
package com.miveto.sdk.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.miveto.sdk.cache.ASVSQLiteAdapter;
import com.miveto.sdk.http.ASVClient;
import com.miveto.sdk.http.ASVResponseListener;
import com.miveto.sdk.utils.ASVAd;
import com.miveto.sdk.utils.ASVAdListener;
import com.miveto.sdk.utils.ASVConnectionUtils;
import com.miveto.sdk.utils.ASVConstant;
import com.miveto.sdk.utils.ASVEnvironment;
import com.miveto.sdk.utils.ASVJSONUtils;
import com.miveto.sdk.utils.ASVUtils;
import com.miveto.sdk.videoview.ASVFSVideoView;
import com.miveto.sdk.webview.ASVFSWebView;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONException;

public class ASVAdManager implements ASVConstant , ASVAd, ASVResponseListener{
	
	/**
	 * Shared by every instance and checked by ASVSQLiteAdapter.close; only the first constructor
	 * call creates it.
	 */
	public static ASVSQLiteAdapter mySQLiteAdapter;
	private Map<String, String> apiRequestParams;			
	/**
	 * result holds the response body for getAds. width and height stay "0" unless init receives
	 * both values.
	 */
	private String result, height = "0", width = "0", envURL;
	private HttpGet getRequest;
    private Context context;
    private Activity activity;
    private Timer timer;
    private TimerTask timeoutTask;

	public ASVAdManager(Context ctx, Activity act) {
		context = ctx;
		activity = act;
		if (mySQLiteAdapter == null) {
			mySQLiteAdapter = new ASVSQLiteAdapter(context);
		}
	}
	
	public void setAdListener(ASVAdListener adsl){
		ASVUtils.takeAdListner(adsl);
	}

	/**
	 * The else branch also runs when apiRequestJson is null, so a null request is reported with
	 * the same status 100 as a lost connection.
	 */
	public void init(String apiRequestJson) {
		if (ASVUtils.isOnline(context) && apiRequestJson != null) {
			try {
				apiRequestParams = ASVJSONUtils.getJsonValues(apiRequestJson);
			} catch (JSONException e1) {
				e1.printStackTrace();
				ASVUtils.adListenerStatus(101);
				return;
			}
			
			// An empty or missing env selects the PRODURL constant; any other value is mapped by
			// ASVEnvironment.
			if(ASVUtils.isNullOrEmpty(apiRequestParams.get("env"))){
				envURL = PRODURL;
			}else {
				envURL = ASVEnvironment.takeAction(apiRequestParams.get("env"));
			}
			
			// Both values are needed: width "320" with an empty height sends width=0 and height=0,
			// or the values from an earlier init on this instance.
			if(!ASVUtils.isNullOrEmpty(apiRequestParams.get("width")) && !ASVUtils.isNullOrEmpty(apiRequestParams.get("height"))){
				width = apiRequestParams.get("width");
				height = apiRequestParams.get("height");
			}
			
			// Both branches build the same query string; only the path segment and extension
			// constant differ. Request values are Uri-encoded, while puid, _r, client and version
			// are appended as they are.
			if(ASVUtils.jsToggle){
				String jsurl = new StringBuilder().append(HTTP).append(envURL)
								.append("/ads/mobilejs/").append(Uri.encode(apiRequestParams.get("siteId"))).append(EXTENSIONJS).append("&act=").append(Uri.encode(apiRequestParams.get("act")))
								.append("&pos=").append(Uri.encode(apiRequestParams.get("pos"))).append("&frame=").append(Uri.encode(apiRequestParams.get("frame")))     
								.append("&height=").append(Uri.encode(height)).append("&width=").append(Uri.encode(width))     
								.append("&seg=").append(Uri.encode(apiRequestParams.get("seg")))     
								.append("&puid=").append(ASVUtils.getUniqueDeviceID(context))
								.append("&_r=").append(ASVUtils.getGaussian())
								.append("&deviceIP=").append(Uri.encode(ASVUtils.getLocalIpAddress()))
								.append("&client=").append(CLIENT).append("&version=").append(VERSION)
								.append("&userAgent=").append(ASVUtils.escapeUserAgent(this.context))
								.toString();
				getRequest = new HttpGet(jsurl);
			}
			else{
				String url = new StringBuilder().append(HTTP).append(envURL)
								.append("/ads/mobile/").append(Uri.encode(apiRequestParams.get("siteId"))).append(EXTENSION).append("&act=").append(Uri.encode(apiRequestParams.get("act")))
								.append("&pos=").append(Uri.encode(apiRequestParams.get("pos"))).append("&frame=").append(Uri.encode(apiRequestParams.get("frame")))     
								.append("&height=").append(Uri.encode(height)).append("&width=").append(Uri.encode(width))     
								.append("&seg=").append(Uri.encode(apiRequestParams.get("seg")))     
								.append("&puid=").append(ASVUtils.getUniqueDeviceID(context))
								.append("&_r=").append(ASVUtils.getGaussian())
								.append("&deviceIP=").append(Uri.encode(ASVUtils.getLocalIpAddress()))
								.append("&client=").append(CLIENT).append("&version=").append(VERSION)
								.append("&userAgent=").append(ASVUtils.escapeUserAgent(this.context))
								.toString();
				
				 getRequest = new HttpGet(url);
			}
			// The timeout starts only after the request has been handed to ASVClient.
			ASVClient.sendRequest(getRequest, this);
			startTimeout();
		} else {
			if (mySQLiteAdapter != null) {
				mySQLiteAdapter.close();
			}
			// no connection detected
			ASVUtils.adListenerStatus(100);
		}
	}

	/**
	 * Parses result, which onResponseReceived must have filled, and chooses the screen. Checks run
	 * in order: display format, then a jssdk client, then video. A true response that matches none
	 * of them opens nothing and reports no status.
	 */
	public void getAds() throws JSONException {

		Map<String, String> apiResponseParams = ASVJSONUtils.getJsonValues(result);
		Intent dIntent = null;
		Intent fsvIntent = null;
		
		// parseBoolean accepts only "true" in any letter case, so a missing or other value falls
		// through to the no-ad branch.
		if(Boolean.parseBoolean(apiResponseParams.get("response"))){
			if(DISPLAY.equals(apiResponseParams.get("adFormat"))){
				
				dIntent = new Intent();
				dIntent.putExtra("sdkFrameStyle", apiResponseParams.get("sdkFrameStyle"));
				dIntent.putExtra("adResponse", apiResponseParams.get("adResponse"));
				dIntent.putExtra("envURL", envURL);
				dIntent.putExtra("eventValue", setEventMapValue(apiResponseParams));
				dIntent.setClass(context, ASVFSWebView.class);
				// display ad received
				ASVUtils.adListenerStatus(105);
				activity.startActivity(dIntent);
				
			}else if ("jssdk".equals(apiResponseParams.get("client"))){
				
				dIntent = new Intent();
				dIntent.putExtra("adResponse", apiResponseParams.get("adResponse"));
				dIntent.putExtra("envURL", envURL);
				dIntent.putExtra("eventValue", setEventMapValue(apiResponseParams));
				dIntent.setClass(context, ASVFSWebView.class);
				// display ad received
				ASVUtils.adListenerStatus(105);
				activity.startActivity(dIntent);
				
			} else if(VIDEO.equals(apiResponseParams.get("adFormat"))) {
				
				fsvIntent = new Intent();
				fsvIntent.putExtra("adHeight", apiResponseParams.get("adHeight"));
				fsvIntent.putExtra("adTitle", apiResponseParams.get("adTitle"));
				fsvIntent.putExtra("BackgroundImageUrl", apiResponseParams.get("BackgroundImageUrl"));
				fsvIntent.putExtra("VideoTopPad", apiResponseParams.get("VideoTopPad"));
				fsvIntent.putExtra("VideoHeight", apiResponseParams.get("VideoHeight"));
				fsvIntent.putExtra("VideoLeftPad", apiResponseParams.get("VideoLeftPad"));
				fsvIntent.putExtra("VideoWidth", apiResponseParams.get("VideoWidth"));
				fsvIntent.putExtra("TapToWebUrl", apiResponseParams.get("TapToWebUrl"));
				fsvIntent.putExtra("AS_adTitle", apiResponseParams.get("AS_adTitle"));
				fsvIntent.putExtra("AndroidWiFiUrl", apiResponseParams.get("AndroidWiFiUrl"));
				fsvIntent.putExtra("Skippable", apiResponseParams.get("Skippable"));
				fsvIntent.putExtra("SkipCuePoint", apiResponseParams.get("SkipCuePoint"));
				fsvIntent.putExtra("Android3GUrl", apiResponseParams.get("Android3GUrl"));
				fsvIntent.putExtra("VideoStartUrl", apiResponseParams.get("VideoStartUrl"));
				fsvIntent.putExtra("Text", apiResponseParams.get("Text"));
				fsvIntent.putExtra("FontColor", apiResponseParams.get("FontColor"));
				fsvIntent.putExtra("FontPadding", apiResponseParams.get("FontPadding"));
				fsvIntent.putExtra("BackgroundHeight", apiResponseParams.get("BackgroundHeight"));
				fsvIntent.putExtra("Font", 		apiResponseParams.get("Font"));
				fsvIntent.putExtra("FontSize", apiResponseParams.get("FontSize"));
				fsvIntent.putExtra("BackgroundColor", apiResponseParams.get("BackgroundColor"));
				fsvIntent.putExtra("BackgroundOpacity", apiResponseParams.get("BackgroundOpacity"));
				fsvIntent.putExtra("envURL",envURL);
				fsvIntent.putExtra("eventValue", setEventMapValue(apiResponseParams));
				fsvIntent.setClass(context, ASVFSVideoView.class);
				// video ad received
				ASVUtils.adListenerStatus(106);
				activity.startActivity(fsvIntent);
			}
		}else{
			try {
				// no ad available
				ASVUtils.adListenerStatus(103);
				// Sends a no-ad event URL built from the event values. Any failure here is printed
				// and dropped, so status 103 has already been reported either way.
				ASVConnectionUtils.doHttpUrlConnectionAction(ASVUtils.EventURLType(NOAD, envURL, context, setEventMapValue(apiResponseParams)));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Gathers tracking values from the response ids and from the request parameters kept by init.
	 * The LinkedHashMap keeps insertion order, so the array is always asrId, creativeId, oasId,
	 * act, siteId. Missing keys stay in the array as null entries.
	 */
	public String[] setEventMapValue(Map<String, String> apiResponseParams){
		
		// in the order that ASVUtils.EventURLType reads the values
		Map<String, String> eventMap = new LinkedHashMap<String, String>();
		eventMap.put("asrId", apiResponseParams.get("asrId"));
		eventMap.put("creativeId", apiResponseParams.get("creativeId"));
		eventMap.put("oasId", apiResponseParams.get("oasId"));
		eventMap.put("act", apiRequestParams.get("act"));
		eventMap.put("siteId", apiRequestParams.get("siteId"));
		return eventMap.values().toArray(new String[eventMap.size()]);
	}

	/**
	 * The timer is cancelled in every case, so no later timeout can fire for this request.
	 */
	@Override
	public void onResponseReceived(HttpResponse response) {
		// a task that can no longer be cancelled has run: the timeout reported this request
		boolean timedOut = !timeoutTask.cancel();
		timer.cancel();
		if (timedOut) {
			return;
		}

	    try{
			BufferedInputStream bis = null;
			ByteArrayOutputStream fos = null;
			InputStream is = null;
			byte[] bytesRecvd = null;
			int count = 0;
			try{
				is= response.getEntity().getContent();
				bis = new BufferedInputStream(is);
				fos = new ByteArrayOutputStream();
				// Reads up to 16 KB per call and appends each chunk until the stream returns -1. A
				// 40 KB body, for example, can arrive as reads of 16, 16 and 8 KB.
				bytesRecvd = new byte[16*1024];
				count = bis.read(bytesRecvd);
				while((count != -1) && (count <= 16*1024)){
					fos.write(bytesRecvd, 0, count);
					count  = bis.read(bytesRecvd);
				}
				if(count != -1) {
					fos.write(bytesRecvd, 0, count);
				}
				
				// The collected bytes are decoded as UTF-8.
				result = (bytesRecvd == null) ? "" : new String(fos.toByteArray(),"UTF-8"); 
				
				fos.close();
				bis.close();
				fos = null;
				bis = null;
			}catch (Exception e){
				// A read failure leaves result null, which is then reported below as status 102.
				result = null;
				fos = null;
				bis = null;
			} finally{
				// The entity stream is closed whether or not the read succeeded.
				try {
					if (is != null) is.close();
				} catch (Exception e) {
				}
				fos = null;
				bis = null;        
			}
			
			try{
				// Status 104 is reported before getAds runs, so a JSON error inside getAds then
				// also reports 101.
				if(!ASVUtils.isNullOrEmpty(result)){
					// response received successfully
					ASVUtils.adListenerStatus(104);
					getAds();
				}else{
					// no response received
					ASVUtils.adListenerStatus(102);
				}
			}catch (Exception e){
				ASVUtils.adListenerStatus(101);
				e.printStackTrace();
			}
			
       }catch(IllegalStateException e){
               e.printStackTrace();
       }	
	}
	
	/**
	 * The task aborts the pending GET, stops its own timer and reports status 101. Because the
	 * task has then run, its cancel call in onResponseReceived returns false, so a late response
	 * is ignored and no second status is reported.
	 */
	private void startTimeout()
    {
        // aborts the request if no response arrived within five seconds
        timeoutTask = new TimerTask()
        {        
            public void run()
            {
            	getRequest.abort();
            	timer.cancel();
           		ASVUtils.adListenerStatus(101);

	         }
         };
        
        timer = new Timer();
        // Runs once, 5000 ms after scheduling.
        timer.schedule(timeoutTask, 5000);
    }
}

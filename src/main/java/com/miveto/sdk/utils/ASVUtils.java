/*
 * Static helpers for an ad SDK: they build tracking-event URLs, escape strings, derive a hashed
 * device ID, report connectivity, and manage cached ad images and log rows. Ad HTML goes through
 * findURLFromHTML into loadInCache, which downloads each image and stores it via ASVCacheStore,
 * and later into replaceUrl, which swaps those URLs for cached values. Mutable static state is
 * shared by every caller: the single listener set by takeAdListner and read by adListenerStatus,
 * three ON/OFF toggles, and the SQLite adapter held on ASVAdManager, which checkcache and setLog
 * create lazily and open and close around each use.
 */
package com.miveto.sdk.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;

import com.miveto.sdk.cache.ASVCacheStore;
import com.miveto.sdk.cache.ASVSQLiteAdapter;
import com.miveto.sdk.manager.ASVAdManager;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Map;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ASVUtils implements ASVConstant{

	/**
	 * Single process-wide listener; takeAdListner replaces it, and adListenerStatus does nothing
	 * while it is null.
	 */
	private static ASVAdListener adl;
	/**
	 * These three flags are written only by cacheEnable, jsEnable and VideoDebugEnable, which set
	 * them true solely for the exact string "ON".
	 */
	public static boolean cacheToggle = true;
	public static boolean jsToggle =false;
	public static boolean videoDebugToggle =false;

	// Escape special characters in UserAgent
	public static final String escapeUserAgent(Context ctx) {
		// A throwaway WebView is built on every call just to read the platform's default
		// user-agent string; it is never attached or kept.
		WebView mWebView = new WebView(ctx);
		String userAgent = mWebView.getSettings().getUserAgentString();
		mWebView.setVisibility(View.GONE);

		// Each step compiles a pattern from an ASVConstant value and replaces every match with its
		// percent code, feeding its output into the next step.
		Pattern pattern = Pattern.compile(SLASH, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(userAgent);
		userAgent = matcher.replaceAll("%2F");

		pattern = Pattern.compile(SPACE, Pattern.CASE_INSENSITIVE);
		matcher = pattern.matcher(userAgent);
		userAgent = matcher.replaceAll("%20");

		pattern = Pattern.compile(SEMICOLON, Pattern.CASE_INSENSITIVE);
		matcher = pattern.matcher(userAgent);
		userAgent = matcher.replaceAll("%3B");

		pattern = Pattern.compile(COMMA, Pattern.CASE_INSENSITIVE);
		matcher = pattern.matcher(userAgent);
		userAgent = matcher.replaceAll("%2C");
		return userAgent;
	}

	public static final String parseHTML(String html) {
		// Order matters: this step runs first, so the percent signs introduced by the later
		// replacements are left untouched.
		Pattern pattern = Pattern.compile(PERCENT, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(html);
		html = matcher.replaceAll("%25");
		
		pattern = Pattern.compile(HASH, Pattern.CASE_INSENSITIVE);
		matcher = pattern.matcher(html);
		html = matcher.replaceAll("%23");
		
		pattern = Pattern.compile(QUOTE, Pattern.CASE_INSENSITIVE);
		matcher = pattern.matcher(html);
		html = matcher.replaceAll("%27");
		
		pattern = Pattern.compile(QUESTION, Pattern.CASE_INSENSITIVE);
		matcher = pattern.matcher(html);
		html = matcher.replaceAll("%3f");
		
		return html;
	}
	

	public static boolean isNullOrEmpty(String string){
		return (string == null || string.length()==0);
	}
	/*****
	 *  Takes type of interaction event, creates and returns a valid interaction url
	 * @param interactionEventType ***/
	
	public static String EventURLType(String interactionEventType,String environmentURL,Context ctx,String[] eventValue){
		// The eventValue array must hold at least five entries: index 0 is asrId, 1 creativeId, 2
		// oasId, 3 act and 4 siteId.
		String oasID;
		// Only oasId gets a null fallback; a null in any other slot is concatenated into the URL
		// as the text "null".
		if(eventValue[2] == null){
			oasID = EMPTY_STRING;
		}else{
			oasID = eventValue[2];
		}
		// Only siteId and act are passed through Uri.encode, and the user agent goes through
		// escapeUserAgent; the _r value comes from getGaussian, so two calls with the same input
		// give different URLs.
		String url= HTTP
							+environmentURL
							+"/ads/event/track.gif?"
							+"interactionEvent=" 			+ interactionEventType 			+
							"&oasId="      		 		+ oasID 									+
							"&creativeId=" 		+ eventValue[1] 						+
							"&siteId="    		+ Uri.encode(eventValue[4])						+
							"&act="  	   			+ Uri.encode(eventValue[3]) 					+	
							"&puid=" 	    		+ getUniqueDeviceID(ctx)    +
							"&asrId="  	 	  		+ eventValue[0] 	+
							"&_r=" 		      	+ getGaussian()             +
							"&userAgent=" + escapeUserAgent(ctx) +
							"&client=" + CLIENT +
							"&version=" + VERSION;
		
			
							return url;
	}
	
	/*****
	 *  Replaces the ad response placeholder in the frame template.
	 * @param adResponse
	 * @param sdkFrameStyle ***/
	
	public static String placeAdResponseValue(CharSequence sdkFrameStyle,String adResponse) {
		 // The marker is matched literally and every occurrence is replaced; if none is found, the
		 // template is returned unchanged as a String.
		 Pattern patt = Pattern.compile("<!-- adResponse -->");
		 
		 Matcher m = patt.matcher(sdkFrameStyle);
		 StringBuffer sb = new StringBuffer(sdkFrameStyle.length());
		 while (m.find()) {
		   // quoteReplacement makes any $ or backslash in the ad response literal instead of a
		   // group reference.
		   m.appendReplacement(sb, Matcher.quoteReplacement(adResponse));
		 }
		 m.appendTail(sb);
		 return sb.toString();
	}
	
	/*****
	 *  Method for the gaussian. 
	 * @return ***/
	
	public static double getGaussian(){
		
	Random random = new Random();

	  // Samples a normal distribution with mean 10 and standard deviation 5, so values are usually
	  // between 0 and 20 but can be negative.
	  double mean = 10.0;
	  double deviation = 5.0;
	  return mean + random.nextGaussian() * deviation;
	}

	/*****
	 *  Method for the ipaddress  
	 * @return ***/

	public static String getLocalIpAddress() {
	    try {
	    	 
	        // Returns the first non-loopback address in enumeration order, whatever its address
	        // family; null if none exists or the interfaces cannot be listed.
	        for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
	            NetworkInterface intf = en.nextElement();

	            for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
	                InetAddress inetAddress = enumIpAddr.nextElement();
	               
	                if (!inetAddress.isLoopbackAddress()){
	                	
	               return inetAddress.getHostAddress();
	               
	                }
	            }
	        }
	    } catch (SocketException ex) {
	    	
	    }
	    return null;
	}


	/*****
	 * Method for the generation of hash key of 32 digits  
	 * @return ***/

	  public static String computeMD5(String m_szLongID)
	  {
	    MessageDigest m = null;
	    try {
	      m = MessageDigest.getInstance("MD5");
	    } catch (NoSuchAlgorithmException e) {
	      e.printStackTrace();
	    }

	    // The digest is always 16 bytes, so the result is 32 uppercase hex characters.
	    m.update(m_szLongID.getBytes(), 0, m_szLongID.length());

	    byte[] p_md5Data = m.digest();

	    String m_szUniqueID = new String();
	    for (int i = 0; i < p_md5Data.length; i++)
	    {
	      int b =  (0xFF & p_md5Data[i]);
	   
	      // Pads single-digit bytes: 0x0A gives b = 10, which is at most 0xF, so "0" + "a" is
	      // appended and later uppercased to "0A".
	      if (b <= 0xF)
	        m_szUniqueID += "0";

	      m_szUniqueID += Integer.toHexString(b);
	    }
	    m_szUniqueID = m_szUniqueID.toUpperCase();
	    return m_szUniqueID;
	  }

	  /*****
		 *  Method to determine the unique id of the particular device  
		 * @return ***/

	  public static String getUniqueDeviceID(Context ctx) {
		  String m_szAndroidID = "";
	    // Builds a digit string from "35" plus the last decimal digit of the length of each Build
	    // field; for example, a MODEL of length 12 contributes 2.
	    String m_szDevIDShort = "35" + 
	      (Build.BOARD.length() % 10) + (Build.BRAND
	      .length() % 10) + (Build.CPU_ABI.length() % 10) + (Build.DEVICE
	      .length() % 10) + (Build.DISPLAY
	      .length() % 10) + (Build.HOST
	      .length() % 10) + (Build.ID.length() % 10) + (Build.MANUFACTURER
	      .length() % 10) + (Build.MODEL
	      .length() % 10) + (Build.PRODUCT
	      .length() % 10) + (Build.TAGS
	      .length() % 10) + (Build.TYPE
	      .length() % 10) + (Build.USER
	      .length() % 10);
	    // The Android ID is appended and the combined string is hashed, so the same device and
	    // build give the same ID on each call.
	    m_szAndroidID = Settings.Secure.getString(ctx.getContentResolver(), "android_id");
	    String m_szLongID = m_szDevIDShort + m_szAndroidID;
	    return computeMD5(m_szLongID);
	  }
	  
	  /*****
		 *  Method to check network
		 * @param ctx
		 * @return ***/
	  
	  public static boolean isOnline(Context ctx) {
		    ConnectivityManager cm =
		        (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		    NetworkInfo netInfo = cm.getActiveNetworkInfo();
		    // A network that is still connecting counts as online; no active network returns
		    // false.
		    if (netInfo != null && netInfo.isConnectedOrConnecting()) {
		        return true;
		    }
		    return false;
		}  
	  
	  public static String getNetWorkInfo(Context ctx){
		  ConnectivityManager conMan = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		    // a device without a mobile radio (or without wifi) has no NetworkInfo for that type
		    NetworkInfo mobileInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		    NetworkInfo wifiInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		    NetworkInfo.State mobile = (mobileInfo == null) ? null : mobileInfo.getState();
		        NetworkInfo.State wifi = (wifiInfo == null) ? null : wifiInfo.getState();
		   // Mobile is checked first, so when both radios are connected or connecting the result
		   // is "mobile".
		   if(mobile == NetworkInfo.State.CONNECTED || mobile == NetworkInfo.State.CONNECTING){
		         return "mobile";
		    }else if(wifi == NetworkInfo.State.CONNECTED || wifi == NetworkInfo.State.CONNECTING){
		       return "wifi";
		    }else{
		    	return "NoNetwork";
		    }
		  
	  }
	  
	  // Splits the text into the parts before and after the time-remaining token
	  public static Map<String,String> getDurationString(String text){
		  Map<Integer,String> arrMap = new TreeMap<Integer,String>();
		  Map<String,String> resultMap = new TreeMap<String,String>();
		  // Delimiters are returned as tokens, so spaces are kept and rejoining the tokens
		  // rebuilds the text exactly.
		  StringTokenizer st = new StringTokenizer(text, " ",true);
		  String timeRemaining = ":[TimeRemaining]";
		  int index=0;
		  // without the token, beforeTime stays empty and afterTime keeps the whole text
		  int timeRemainingIndex=-1;
			while (st.hasMoreTokens()) {
				String nextToken = st.nextToken();
				// Only a whole space-separated token equal to the marker matches; if it appears
				// more than once, the last index wins.
				if(timeRemaining.equals(nextToken)){
					timeRemainingIndex=index;
				}
				arrMap.put(index++, nextToken);
				
			}
			StringBuilder stb = new StringBuilder();
			// Example: "Ends in :[TimeRemaining] sec" gives tokens Ends, space, in, space, marker,
			// space, sec; the marker is at 4, so beforeTime is "Ends in " and afterTime is " sec".
			for(int i=0;i<timeRemainingIndex;i++){
				stb.append(arrMap.get(i));
			}
			String beforeTime= stb.toString();
			
			stb = new StringBuilder();
			for(int i=timeRemainingIndex+1;i<arrMap.size();i++){
				stb.append(arrMap.get(i));
			}
			String afterTime= stb.toString();
			resultMap.put("beforeTime", beforeTime);
			resultMap.put("afterTime", afterTime);
			// The marker itself is returned under "timeRemaining" so callers can locate or replace
			// that slot.
			resultMap.put("timeRemaining", timeRemaining);
		  return resultMap;
	  }
	  
	  
	  public static int getResourceID(Context ctx,String name){
		  int drawableId=0;
		  try {
			// Looks up the host app's generated drawable class by reflection; 0 is returned when
			// the class or field is missing or cannot be read.
			Class<?> res = Class.forName(ctx.getPackageName()+".R$drawable");
			  Field field = res.getField(name);
			  drawableId = field.getInt(null);
		} catch (Exception e) {
			
		}
		  return drawableId;
	  }
	  
	  // Scale factor relative to a 480x320 baseline
	  public static float getScale(int displayWidth, int displayHeight){
		  float scalevalue;
		   int baselineH = 320; 
		   int baselineW = 480;
		   // Wider than 480 scales by height: 800x480 gives 480 / 320 = 1.5. Otherwise it scales
		   // by width: 320x240 gives 320 / 480 ≈ 0.67.
		   if (displayWidth > baselineW){
			   scalevalue = (float)displayHeight / baselineH;
		   }
		   else{
		  scalevalue = (float)displayWidth / baselineW;
		   }
		   return scalevalue;
	  }


	  public static final synchronized void takeAdListner(ASVAdListener adlistener)
		{
		   adl = adlistener; 
			  }
	  
	
	  /**
	   * Codes 100 to 103 report failures, 104 to 106 fetch attempts, and 107 to 109 open, click
	   * and close; any other code is reported as server-not-reachable.
	   */
	  public static void adListenerStatus(int errorCode){
		  if(adl!=null){
			  switch (errorCode) {
			case 100:
				adl.failedToReceiveAd(resultCodeNOTONLINE);
				break;
			case 101:
				adl.failedToReceiveAd(resultCodeSERVERNOTREACHABLE);
				break;
			case 102:
				adl.failedToReceiveAd(resultCodeResponse);
				break;
			case 103:
				adl.failedToReceiveAd(resultCodeNOADs);
				break;
			case 104:
				adl.attemptingToFetchAd(resultCodeWORKING);
				break;
			case 105:
				adl.attemptingToFetchAd(resultCodeDISPLAY);
				break;
			case 106:
				adl.attemptingToFetchAd(resultCodeVIDEO);
				break;
			case 107:
				adl.adOpened(resultCodeOPENED);
				break;
			case 108:
				adl.userClickedThrough(resultCodeClicked);
				break;
			case 109:
				adl.userClosedAd(resultCodeCLOSED);
				break;
				default:
					adl.failedToReceiveAd(resultCodeSERVERNOTREACHABLE);
					break;
			}
		  }
	  }
	  
	  public static Bitmap getImageFromWeb(String url){
		  Bitmap bitmap = null;
		  try{
		  URL aURL = new URL(url);
		  // The stream is decoded in the calling thread; on a bad URL or I/O error the stack trace
		  // is printed and null is returned.
		  InputStream in = (InputStream)aURL.getContent();
		  bitmap = BitmapFactory.decodeStream(in);
		  in.close();
		  }
		  catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		  return bitmap;
	  }
	  
	  public static ArrayList<String> findURLFromHTML(String sdkFrameStyle) {
			// All img src URLs are collected first, then every CSS url('...') or url("...") value,
			// so list order is document order within each group.
			Pattern p = Pattern
					.compile("<img src=\"(\\S*)\"");
			Matcher m = p.matcher(sdkFrameStyle);
			ArrayList<String> urlList = new ArrayList<String>();
			while (m.find()) {
				urlList.add(m.group(1));
			}

			p = Pattern
					.compile("url\\(['\"](\\S*)['\"]");
			m = p.matcher(sdkFrameStyle);
			while (m.find()) {
				urlList.add(m.group(1));
			}
			return urlList;
		}
	  
	  public static void loadInCache(Context context, String htmlData) {
			ArrayList<String> webURLs = findURLFromHTML(htmlData);
			for (String url : webURLs) {
				Bitmap bmp = getImageFromWeb(url);
				// The bitmap handed to the cache may be null when a download failed.
				ASVCacheStore.saveCacheFile(context, url, bmp);
			}
		}
	  
	  public static void checkcache(Context context) {
			// Lazily creates the adapter shared through ASVAdManager, then opens it to read only
			// for the duration of cleanCaches.
			if (ASVAdManager.mySQLiteAdapter == null) {
				ASVAdManager.mySQLiteAdapter = new ASVSQLiteAdapter(context);
			}
			ASVAdManager.mySQLiteAdapter.openToRead();
			ASVCacheStore.cleanCaches(context);
			ASVAdManager.mySQLiteAdapter.close();
		}
	  
	  public static String replaceUrl(Context context, String htmlData) {
			ArrayList<String> webURLs = findURLFromHTML(htmlData);
			// Only pages with exactly two or three found URLs are rewritten; any other count
			// returns the HTML unchanged.
			if(webURLs!=null && webURLs.size()==3){

			// Each URL is quoted so it matches literally, and all its occurrences are replaced by
			// the cached value with surrounding quotes removed.
			Pattern pattern = Pattern.compile(Pattern.quote(webURLs.get(0)));
			Matcher matcher = pattern.matcher(htmlData);
			htmlData = matcher.replaceAll(
					stripLeadingAndTrailingQuotes(ASVCacheStore.getCacheFile(
							context,webURLs.get(0))));
			
			pattern = Pattern.compile(Pattern.quote(webURLs.get(1)));
			matcher = pattern.matcher(htmlData);
			htmlData = matcher.replaceAll(
					stripLeadingAndTrailingQuotes(ASVCacheStore.getCacheFile(
							context,webURLs.get(1))));
			
			pattern = Pattern.compile(Pattern.quote(webURLs.get(2)));
			matcher = pattern.matcher(htmlData);
			htmlData = matcher.replaceAll(
					stripLeadingAndTrailingQuotes(ASVCacheStore.getCacheFile(
							context,webURLs.get(2))));
			
			}else if(webURLs!=null && webURLs.size()==2){
				
				Pattern pattern = Pattern.compile(Pattern.quote(webURLs.get(0)));
				Matcher matcher = pattern.matcher(htmlData);
				htmlData = matcher.replaceAll(
						stripLeadingAndTrailingQuotes(ASVCacheStore.getCacheFile(
								context,webURLs.get(0))));
				
				pattern = Pattern.compile(Pattern.quote(webURLs.get(1)));
				matcher = pattern.matcher(htmlData);
				htmlData = matcher.replaceAll(
						stripLeadingAndTrailingQuotes(ASVCacheStore.getCacheFile(
								context,webURLs.get(1))));
				
			}
			return htmlData;
		}
	  
	  public static String stripLeadingAndTrailingQuotes(String str) {
			// Removes at most one quote from each end: "\"abc\"" becomes abc, and a lone quote
			// becomes the empty string because the first strip leaves nothing to check at the end.
			if (str.startsWith("\""))
			{
				str = str.substring(1, str.length());
			}
			if (str.endsWith("\""))
			{
				str = str.substring(0, str.length() - 1);
			}
			return str;
		}
	  
	  public static void cacheEnable(String status) {
		// The comparison is case-sensitive, so "on" turns caching off; a null status throws
		// NullPointerException.
		if(status.equals("ON")){
			
			cacheToggle = true;
		}else
			cacheToggle = false;
		}

	  public static void jsEnable(String status) {
			if(status.equals("ON")){
				
				jsToggle = true;
			}else
				jsToggle = false;
		}

	  
	  public static void VideoDebugEnable(String status){
		  if(status.equals("ON")){
				
				videoDebugToggle = true;
			}else 
				videoDebugToggle = false;
		
	  }
	  
	  private static String getCurrentDateTime(){
	        return android.text.format.DateFormat.format("yyyy-MM-dd kk:mm:ss", new java.util.Date()).toString();
	     }
	 
	  public static void setLog(String logMsg,Context context){
		 
			// Each log line opens the shared adapter for writing, inserts a timestamped row and
			// closes it again, so callers need no open connection.
			if(ASVAdManager.mySQLiteAdapter==null) {
				ASVAdManager.mySQLiteAdapter = new ASVSQLiteAdapter(context);
			}
			ASVAdManager.mySQLiteAdapter.openToWrite();
			ASVAdManager.mySQLiteAdapter.insert(getCurrentDateTime(), logMsg);
			ASVAdManager.mySQLiteAdapter.close();
		  
	  }
	 
}

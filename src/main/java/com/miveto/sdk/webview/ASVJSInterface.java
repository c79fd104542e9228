/*
 * Bridge object exposed to page scripts as jsinterface. Its annotated methods let the ad call back
 * into the page's jsToggle, close itself, or report an action button, and the last two are
 * forwarded to listeners set by the activity. Both listeners must be set before the page calls
 * them.
 */
package com.miveto.sdk.webview;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

public class ASVJSInterface {
	
	private WebView webView;
	private ASVOnExitAppListener exitListener;
	private ASVOnActionButtonListener actionListener;
	
	public ASVJSInterface(WebView webView){
		this.webView = webView;
	}
	
	@JavascriptInterface
	public void nativeToggle(){
		webView.loadUrl("javascript:jsToggle()");
	}
	
	@JavascriptInterface
	public void exitApp(){
		exitListener.onAppExit();
	}
	
	@JavascriptInterface
	public void actionButton(String eventId,String destinationUrl){
		actionListener.onActionButtonClicked(eventId, destinationUrl);
	}
	
	public void setOnExitAppListener(ASVOnExitAppListener listener){
		this.exitListener = listener;
	}
	
	public void setOnActionButtonListener(ASVOnActionButtonListener listener){
		this.actionListener = listener;
	}
}

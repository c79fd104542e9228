/*
 * Runnable that hands a stored response to a listener; run passes null if setResponse was never
 * called.
 */
package com.miveto.sdk.http;

import org.apache.http.HttpResponse;

public class ASVCallbackWrapper implements Runnable {

	private ASVResponseListener callback;
	private HttpResponse response;

	public ASVCallbackWrapper(ASVResponseListener callback) {
		this.callback = callback;
	}

	public void run(){
		callback.onResponseReceived(response);
	}

	public void setResponse(HttpResponse response){
		this.response = response;
	}
}

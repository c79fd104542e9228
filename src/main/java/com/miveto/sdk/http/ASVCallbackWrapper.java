package com.miveto.sdk.http;

import org.apache.http.HttpResponse;

public class ASVCallbackWrapper implements Runnable {

	private ASVResponseListener callbackActivity;
	private HttpResponse response;

	public ASVCallbackWrapper(ASVResponseListener callbackActivity) {
		this.callbackActivity = callbackActivity;
	}

	public void run(){
		callbackActivity.onResponseReceived(response);
	}

	public void setResponse(HttpResponse myResponse){
		this.response = myResponse;
	}
}

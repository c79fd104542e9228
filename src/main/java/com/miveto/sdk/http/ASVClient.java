package com.miveto.sdk.http;

import android.os.Handler;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Sends a request off the calling thread and hands the response back on the caller's looper.
 * A failed or aborted request calls nothing back.
 */
public class ASVClient {

	public static void sendRequest(final HttpGet request, ASVResponseListener callback) {
		final Handler handler = new Handler();
		final ASVCallbackWrapper wrapper = new ASVCallbackWrapper(callback);

		new Thread(new Runnable() {
			public void run() {
				try {
					HttpResponse response = new DefaultHttpClient().execute(request);
					wrapper.setResponse(response);
					handler.post(wrapper);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
}

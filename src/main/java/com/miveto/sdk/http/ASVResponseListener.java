/*
 * Callback through which a request sent with ASVClient delivers its HTTP response.
 */
package com.miveto.sdk.http;

import org.apache.http.HttpResponse;

public interface ASVResponseListener {
	public void onResponseReceived(HttpResponse response);
}

package com.miveto.sdk.utils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ASVConnectionUtils {

	/**
	 * Sends a GET for the given URL, such as a tracking event, reads the answer and closes the
	 * connection.
	 */
	public static void doHttpUrlConnectionAction(String desiredUrl) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(desiredUrl).openConnection();
		try {
			connection.setRequestMethod(ASVConstant.GET);
			InputStream in = connection.getInputStream();
			byte[] buffer = new byte[1024];
			while (in.read(buffer) != -1) {
			}
			in.close();
		} finally {
			connection.disconnect();
		}
	}
}

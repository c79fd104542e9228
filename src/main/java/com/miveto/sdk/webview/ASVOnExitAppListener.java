/*
 * Callback run when the ad page asks to close.
 */
package com.miveto.sdk.webview;

public interface ASVOnExitAppListener {
	public void onAppExit();
}

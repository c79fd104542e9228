/*
 * Receives an action-button event id and destination URL from the page.
 */
package com.miveto.sdk.webview;

public interface ASVOnActionButtonListener {
	public void onActionButtonClicked(String eventId, String destinationUrl);
}

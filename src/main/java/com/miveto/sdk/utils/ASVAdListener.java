package com.miveto.sdk.utils;

/**
 * Interface to activate Ad listening.
 * 
 */

public interface ASVAdListener {

	public void attemptingToFetchAd(String code);

	/**
	 * Reports whether the Ad was opened.
	 * 
	 */
	public void adOpened(boolean isAdOpened);

	public void failedToReceiveAd(String code);

	/**
	 * Reports whether the user closed the Ad.
	 * 
	 */
	public void userClosedAd(boolean isAdClosed);

	/**
	 * Reports whether the user clicked through the Ad, as a boolean like adOpened.
	 */
	public void userClickedThrough(boolean isAdClicked);

}

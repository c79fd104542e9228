/*
 * Declares the one method by which an ad receives its event listener.
 */
package com.miveto.sdk.utils;

public interface ASVAd {

	public void setAdListener(ASVAdListener adListener);
}

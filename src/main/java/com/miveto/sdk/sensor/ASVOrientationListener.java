package com.miveto.sdk.sensor;

/**
 * Callbacks for device orientation: raw x, y, z values plus one event per edge that points up.
 */
public interface ASVOrientationListener {

	//Invoked when there is a change in orientation
	public void onOrientationChanged(float x, float y, float z);
	
	//Invoked when TOP side of the device is up
	public void onTopUp();
	
	//Invoked when BOTTOM side of the device is up
	public void onBottomUp();
	
	//Invoked when RIGHT side of the device is up
	public void onRightUp();
	
	//Invoked when LEFT side of the device is up
	public void onLeftUp();
}

package com.miveto.sdk.utils;

/**
 * This interface defines log values for debugging and testing purposes.
 * LOGGING - This value is to be set to false in the production environment.
 * This should be set while testing or debugging.
 */

public interface ASVLogging {

	/**
	 * Compile-time constant, so code guarded by it is dropped when false.
	 */
	public static final boolean LOGGING = false;
}

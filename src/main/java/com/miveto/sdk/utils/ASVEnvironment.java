/*
 * Maps an environment name to its host string. Any name that isn't recognised falls back to the
 * development host.
 */
package com.miveto.sdk.utils;

public enum ASVEnvironment {
	DEV, QA, STG, PROD, NOVALUE;

	/**
	 * valueOf is case-sensitive. For example, "prod" or null throws, and the catch turns this into
	 * NOVALUE.
	 */
	public static ASVEnvironment fromString(String myEnum) {
		try {
			return valueOf(myEnum);
		} catch (Exception ex) {
		}
		return NOVALUE;
	}

	public static String takeAction(String action) {
		String url = null;

		switch (fromString(action)) {
		case DEV:
			url = ASVConstant.DEVURL;
			break;
		case QA:
			url = ASVConstant.QAURL;
			break;
		case STG:
			url = ASVConstant.STGURL;
			break;
		case PROD:
			url = ASVConstant.PRODURL;
			break;
		// NOVALUE lands here and gets DEVURL.
		default:
			url = ASVConstant.DEVURL;
			break;
		}

		return url;
	}
}

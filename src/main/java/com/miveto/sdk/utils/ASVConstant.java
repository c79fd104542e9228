/*
 * Holds the shared string and boolean constants used to build request addresses, name
 * environments, tag tracking events and report fetch results. The host strings are chosen by
 * ASVEnvironment.takeAction. The messages and booleans have the same types as the code and flag
 * parameters of ASVAdListener's callbacks.
 */
package com.miveto.sdk.utils;

public interface ASVConstant {

	public static final String EMPTY_STRING = "";
	public static final String GET = "GET";
	public static final String NEWLINECHAR = "\n";

	/**
	 * The scheme prefix has no host, so a full address is formed by joining it with one of the
	 * host strings below.
	 */
	public static final String HTTP = "http://";

	/**
	 * Only the development host carries an explicit port. The other three use the scheme's default
	 * port.
	 */
	public static final String DEVURL = "api-dev.adservice.example:8090";
	public static final String QAURL = "activityqa.adservice.example";
	public static final String STGURL = "activitystg.adservice.example";
	public static final String PRODURL = "activity.adservice.example";

	/**
	 * Both extensions end in a question mark, so a query string can be appended directly after
	 * them.
	 */
	public static final String EXTENSION = ".mob?";
	public static final String EXTENSIONJS = ".mobjs?";

	public static final String HASH = "#";
	public static final String PERCENT = "%";
	public static final String QUOTE = "'";
	/**
	 * This is a backslash followed by a question mark. As a regular expression, such as the
	 * argument to String.split, it matches a literal question mark.
	 */
	public static final String QUESTION = "\\?";
	public static final String SLASH = "/";
	public static final String SPACE = " ";
	public static final String SEMICOLON = ";";
	public static final String COMMA = ",";

	public static final String CLIENT = "androidsdk";

	public static final String VERSION = "1.5.0";

	public static final String DISPLAY = "display";
	public static final String VIDEO = "video";

	public static final String LOADINGVIDEOTEXT = "Loading Video ...";

	// TRACKING TYPE
	public static final String NOAD = "2";
	/**
	 * The tracking types are numeric codes held as strings rather than ints, so they can be placed
	 * straight into text.
	 */
	public static final String OPENAD = "6";
	public static final String CLOSEAD = "14";
	public static final String CLICKEDAD = "7";
	public static final String VIDEO_START = "17";
	public static final String VIDEO_QUARTILE_1 = "18";
	public static final String VIDEO_MIDPOINT = "19";
	public static final String VIDEO_QUARTILE_3 = "20";
	public static final String VIDEO_COMPLETE = "21";
	public static final String USER_TAPS_INLINE_VIDEO_ADFRAME = "25";
	public static final String USER_TAPS_INLINE_VIDEO_MAXBUTTON = "26";
	public static final String USER_TAPS_INLINE_VIDEO_PLAYER = "27";
	public static final String USER_TAPS_FULLSCREEN_VIDEO_PLAYER = "28";

	// NETWORK RESULT CODES
	public static final String resultCodeNOTONLINE = "Your device is not online.";
	/**
	 * The result codes are human-readable sentences, not short identifiers, so their text is what
	 * a listener receives.
	 */
	public static final String resultCodeSERVERNOTREACHABLE = "Something is wrong with the server";
	public static final String resultCodeResponse = "Oops! Server Timeout or Response is empty";
	public static final String resultCodeWORKING = "Working to get Ads.";
	public static final String resultCodeNOADs = "Sorry! No Ads";
	public static final String resultCodeDISPLAY = "Going to get Display Ads";
	public static final String resultCodeVIDEO = "Going to get Video Ads";
	/**
	 * All three flags are true, so passing any of them always reports that the event happened.
	 */
	public static final boolean resultCodeOPENED = true;
	public static final boolean resultCodeClicked = true;
	public static final boolean resultCodeCLOSED = true;

}

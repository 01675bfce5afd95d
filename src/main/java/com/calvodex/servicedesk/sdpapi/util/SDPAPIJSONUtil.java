package com.calvodex.servicedesk.sdpapi.util;

/**
 * JSON text of the API as stored by the application.
 */
public class SDPAPIJSONUtil {
	private static final SDPAPIJSONUtil UTIL = new SDPAPIJSONUtil();

	private SDPAPIJSONUtil() {
	}

	public static SDPAPIJSONUtil getInstance() {
		return UTIL;
	}

	/** JSON text stored HTML-escaped, made parseable again (&amp; last, so that it is decoded once). */
	public String replaceChar(String text) {
		return text.replace("&quot;", "\"").replace("&#39;", "'").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
	}
}

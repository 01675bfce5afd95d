package com.adventnet.servicedesk.common;

/**
 * Text helpers.
 */
public class StringUtil {
	private static final StringUtil UTIL = new StringUtil();

	private StringUtil() {
	}

	public static StringUtil getInstance() {
		return UTIL;
	}

	/** The text with the characters that could carry markup or script into a page as HTML entities. */
	public String replaceVulnarableChar(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}
}

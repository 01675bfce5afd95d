package com.calvodex.servicedesk.security;

/**
 * Encodes text for pages, so that values cannot inject markup or scripts.
 */
public class XSSEncoder {
	private static XSSEncoder encoder = new XSSEncoder();

	private XSSEncoder() {
	}

	public static XSSEncoder getInstance() {
		return encoder;
	}

	/** The text with the HTML special characters as entities; null stays null. */
	public String encodeHTML(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder encoded = new StringBuilder(text.length());
		for (char c : text.toCharArray()) {
			switch (c) {
				case '&': encoded.append("&amp;"); break;
				case '<': encoded.append("&lt;"); break;
				case '>': encoded.append("&gt;"); break;
				case '"': encoded.append("&quot;"); break;
				case '\'': encoded.append("&#39;"); break;
				default: encoded.append(c);
			}
		}
		return encoded.toString();
	}
}

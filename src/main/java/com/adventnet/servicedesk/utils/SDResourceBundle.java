package com.adventnet.servicedesk.utils;

import java.util.Locale;
import java.util.ResourceBundle;
import java.text.MessageFormat;

import javax.servlet.http.HttpServletRequest;

/**
 * The message bundle of a request's or a user's locale.
 */
public class SDResourceBundle {
	private final ResourceBundle bundle;

	public SDResourceBundle(HttpServletRequest request) {
		bundle = ResourcesUtil.getInstance().getResourceBundle(request);
	}

	public SDResourceBundle(Long userId) {
		bundle = ResourcesUtil.getInstance().getResourceBundle(Locale.ENGLISH);
	}

	/** The message of the key; throws MissingResourceException for an unknown key. */
	public String getString(String key) {
		return bundle.getString(key);
	}

	/** The message of the key with its {0}, {1}... placeholders filled from the arguments. */
	public String getString(String key, Object[] args) {
		return MessageFormat.format(bundle.getString(key), args);
	}
}

package com.calvodex.servicedesk.asset.util;

import com.adventnet.servicedesk.setup.util.DCCommonUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The Desktop Central server as the asset pages use it.
 */
public class DCBundlingUtil {
	private static final DCBundlingUtil UTIL = new DCBundlingUtil();

	private DCBundlingUtil() {
	}

	public static DCBundlingUtil getInstance() {
		return UTIL;
	}

	/** Whether a DC server is set up and answers. */
	public boolean testDCConnection() {
		String url = DCCommonUtil.getInstance().getDCServerURL();
		if (url.isEmpty()) {
			return false;
		}
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(5000);
			connection.getResponseCode();
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}

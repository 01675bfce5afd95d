package com.adventnet.servicedesk.setup.util;

import com.adventnet.servicedesk.server.utils.ServerStartup;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * The Desktop Central server: its address (setting dc.server.url, empty when there is none), its
 * API key (setting dc.api.key) and calls to it.
 */
public class DCCommonUtil {
	private static final DCCommonUtil UTIL = new DCCommonUtil();

	private DCCommonUtil() {
	}

	public static DCCommonUtil getInstance() {
		return UTIL;
	}

	public String getDCServerURL() {
		return ServerStartup.getSetting("dc.server.url", "");
	}

	/** Whether a DC server is set up to work with. */
	public boolean isCompatable() {
		return !getDCServerURL().isEmpty();
	}

	public String getDCApiKey() {
		return ServerStartup.getSetting("dc.api.key", "");
	}

	/** The URL with name=value added; a path ("/...") becomes a URL of the DC server. */
	public String addRequestParameter(String url, String name, String value) throws Exception {
		if (url.startsWith("/")) {
			url = getDCServerURL() + url;
		}
		return url + (url.contains("?") ? "&" : "?") + name + "=" + URLEncoder.encode(value == null ? "" : value, "UTF-8");
	}

	/** Sends the request (with the body, if any) and returns the reply's text. */
	public String fetchRemoteResponse(String url, Map<String, String> headers, String body, String method) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod(method);
		for (Map.Entry<String, String> header : headers.entrySet()) {
			connection.setRequestProperty(header.getKey(), header.getValue());
		}
		if (body != null) {
			connection.setDoOutput(true);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		try (InputStream in = connection.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}

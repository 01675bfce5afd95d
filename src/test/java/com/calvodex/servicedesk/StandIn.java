package com.calvodex.servicedesk;

import com.calvodex.standin.IntegrationServers;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** The integrations' stand-in servers, started once for the tests. */
public final class StandIn {
	private static String base;

	public static synchronized String base() throws IOException {
		// Synchronized, so tests running at once start the servers only once.
		if (base == null) {
			base = "http://localhost:" + IntegrationServers.start(0);
		}
		return base;
	}

	public static String call(String path) throws IOException {
		try (InputStream in = new URL(base() + path).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}

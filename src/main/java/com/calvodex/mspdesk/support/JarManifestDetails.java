package com.calvodex.mspdesk.support;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * A deployed fix/debug JAR and the entries of its manifest.
 */
public class JarManifestDetails {
	private final String jarFileName;
	private final Map<String, String> manifestProps;

	public JarManifestDetails(String jarFileName, HashMap<String, String> manifestProps) {
		this.jarFileName = jarFileName;
		this.manifestProps = new TreeMap<String, String>(manifestProps);
	}

	/** One line: the JAR's name and its manifest entries in key order. */
	public String toString() {
		return jarFileName + " : " + (manifestProps.isEmpty() ? "no manifest" : manifestProps.toString());
	}
}

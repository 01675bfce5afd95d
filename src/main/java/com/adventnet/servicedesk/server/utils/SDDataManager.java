package com.adventnet.servicedesk.server.utils;

import java.io.File;

/**
 * Where the server keeps its files.
 */
public class SDDataManager {
	private static SDDataManager manager = new SDDataManager();

	private SDDataManager() {
	}

	public static SDDataManager getInstance() {
		return manager;
	}

	/** The server's home folder (setting server.home), ending with a separator. */
	public String getRootDir() {
		return new File(ServerStartup.getSetting("server.home", ".")).getAbsolutePath() + File.separator;
	}
}

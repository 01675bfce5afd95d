package com.adventnet.mspdesk.util;

/**
 * MSP permissions and lookups shared by the screens.
 */
public class MSPDeskUtil {
	private static MSPDeskUtil util;

	protected MSPDeskUtil() {
	}

	public static synchronized MSPDeskUtil getInstance() {
		if (util == null) {
			util = new MSPDeskUtil();
		}
		return util;
	}
}

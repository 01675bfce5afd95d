package com.adventnet.servicedesk.utils;

import com.adventnet.mspdesk.util.MSPDeskUtil;

/**
 * MSP lookups of requests.
 */
public class MSPWorkOrderUtil {
	private static MSPWorkOrderUtil util = new MSPWorkOrderUtil();

	private MSPWorkOrderUtil() {
	}

	public static MSPWorkOrderUtil getInstance() {
		return util;
	}

	/** The site of the request, or null. */
	public Long getWorkorderSiteId(Long woId) throws Exception {
		return MSPDeskUtil.getInstance().getSiteForWorkOrder(woId);
	}
}

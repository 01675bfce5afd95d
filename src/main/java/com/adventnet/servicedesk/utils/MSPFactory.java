package com.adventnet.servicedesk.utils;

import com.adventnet.mspdesk.util.AccountUtil;

/**
 * Hands out the MSP utilities.
 */
public class MSPFactory {
	private MSPFactory() {
	}

	public static AccountUtil getAccountUtil() {
		return AccountUtil.getInstance();
	}
}

package com.adventnet.mspdesk.util;

import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;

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

	/** The persistence layer that deletes rows by criteria and refuses rows that others refer to. */
	public DataAccessUtil getMSPPersistenceRemote() {
		return ResourcesUtil.getInstance();
	}
}

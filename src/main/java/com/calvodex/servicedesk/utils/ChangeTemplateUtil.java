package com.calvodex.servicedesk.utils;

import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.Map;

/**
 * Change templates.
 */
public class ChangeTemplateUtil {
	private static ChangeTemplateUtil util = new ChangeTemplateUtil();

	private ChangeTemplateUtil() {
	}

	public static ChangeTemplateUtil getInstance() {
		return util;
	}

	/** The active templates of the accounts (of every account for null), id to name. */
	public Map getActiveTemplates(Long[] accountIds) throws Exception {
		return ServiceDeskUtil.getInstance().getAsHashtable(MSPDeskUtil.getInstance().getChgTemplateAccountDO(accountIds, true),
				"ChangeTemplate", "TEMPLATEID", "NAME");
	}
}

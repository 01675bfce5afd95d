package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;

/**
 * Reads the GlobalConfig settings, one row per category and parameter.
 */
public class GlobalConfigUtil {
	private static GlobalConfigUtil util = new GlobalConfigUtil();

	private GlobalConfigUtil() {
	}

	public static GlobalConfigUtil getInstance() {
		return util;
	}

	/** The value of the parameter in the category, or null. */
	public String getGlobalConfigValue(String parameter, String category) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), category, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), parameter, QueryConstants.EQUAL));
		return (String) DBUtilities.getInstance().getResultObject("GlobalConfig", criteria, "PARAMVALUE");
	}
}

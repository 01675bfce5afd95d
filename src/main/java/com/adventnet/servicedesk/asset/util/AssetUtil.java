package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DBUtilities;

/**
 * Assets and the sites they stand in.
 */
public class AssetUtil {
	private static AssetUtil util;

	protected AssetUtil() {
	}

	public static synchronized AssetUtil getInstance() {
		if (util == null) {
			util = new AssetUtil();
		}
		return util;
	}

	/** The site of the CI, or null. */
	public Long getSiteId(Long ciId) throws Exception {
		return (Long) DBUtilities.getInstance().getResultObject("CI", new Criteria(Column.getColumn("CI", "CIID"), ciId, QueryConstants.EQUAL), "SITEID");
	}

	/** The site of the department, or null. */
	public Long getSiteDepartment(Long deptId) throws Exception {
		return (Long) DBUtilities.getInstance().getResultObject("DepartmentDefinition",
				new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), deptId, QueryConstants.EQUAL), "SITEID");
	}
}

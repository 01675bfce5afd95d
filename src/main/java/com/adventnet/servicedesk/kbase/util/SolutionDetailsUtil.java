package com.adventnet.servicedesk.kbase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * Reads solutions (knowledge base articles).
 */
public class SolutionDetailsUtil {
	private static SolutionDetailsUtil util;

	private SolutionDetailsUtil() {
	}

	public static synchronized SolutionDetailsUtil getInstance() {
		if (util == null) {
			util = new SolutionDetailsUtil();
		}
		return util;
	}

	/** The Solution row of the solution (empty for an unknown id). */
	public DataObject getSolutionDataObject(Long solutionId) throws Exception {
		return DataAccessUtil.getInstance().get("Solution",
				new Criteria(Column.getColumn("Solution", "SOLUTIONID"), solutionId, QueryConstants.EQUAL));
	}
}

/*
 * Builds a SolutionForm for a solution id from the row that SolutionDetailsUtil reads, and copies
 * only the id into the form. When no Solution row is found, it throws a ServiceDeskException
 * carrying the platform's ER_NO_DATA_EXISTS error code.
 */
package com.adventnet.servicedesk.kbase.util;

import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.kbase.form.SolutionForm;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;

/**
 * Solutions as their pages show them.
 */
public class SolutionUtil {
	private static SolutionUtil util;

	private SolutionUtil() {
	}

	public static synchronized SolutionUtil getInstance() {
		if (util == null) {
			util = new SolutionUtil();
		}
		return util;
	}

	/** The solution's form; ServiceDeskException (ER_NO_DATA_EXISTS) for an unknown id. */
	public SolutionForm getSolutionDetails(Long solutionId) throws Exception {
		// An unknown id yields an empty DataObject, so getRow returns null and the error branch
		// below is taken.
		Row row = SolutionDetailsUtil.getInstance().getSolutionDataObject(solutionId).getRow("Solution");
		if (row == null) {
			ServiceDeskException sde = new ServiceDeskException("Solution does not exist.");
			sde.setErrorCode(HdServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_NO_DATA_EXISTS"));
			throw sde;
		}
		SolutionForm form = new SolutionForm();
		form.setSolutionID((Long) row.get("SOLUTIONID"));
		return form;
	}
}

package com.adventnet.servicedesk.kbase.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * A solution (knowledge base article) as its pages show it.
 */
public class SolutionForm extends ActionForm {
	private Long solutionID;

	public Long getSolutionID() {
		return solutionID;
	}

	public void setSolutionID(Long solutionID) {
		this.solutionID = solutionID;
	}
}

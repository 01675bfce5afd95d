package com.adventnet.servicedesk.setup.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * The popup's request: selVal, the criterion whose values are picked.
 */
public class DynamicGroupPopUpForm extends ActionForm {
	private String selVal;

	public String getSelVal() {
		return selVal;
	}

	public void setSelVal(String selVal) {
		this.selVal = selVal;
	}
}

package com.adventnet.servicedesk.cmdb.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * The CMDB list: the CIs selected in it.
 */
public class CMDBListViewForm extends ActionForm {
	private String[] checkbox;

	public String[] getCheckbox() {
		return checkbox;
	}

	public void setCheckbox(String[] checkbox) {
		this.checkbox = checkbox;
	}
}

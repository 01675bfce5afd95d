package com.adventnet.servicedesk.cmdb.form;

import com.calvodex.servicedesk.mvc.ActionForm;

import java.util.HashMap;

/**
 * Relates one CI to the selected CIs.
 */
public class AddRelationshipForWSForm extends ActionForm {
	private String ciId;
	private String[] checkbox;
	private HashMap allAttrDataHash;

	public String getciId() {
		return ciId;
	}

	public void setCiId(String ciId) {
		this.ciId = ciId;
	}

	public String[] getCheckbox() {
		return checkbox;
	}

	public void setCheckbox(String[] checkbox) {
		this.checkbox = checkbox;
	}

	/** Attributes of the relationship: RELATIONSHIPTEXT, and isSWIns "true" for a software installation. */
	public HashMap getAllAttrDataHash() {
		return allAttrDataHash;
	}

	public void setAllAttrDataHash(HashMap allAttrDataHash) {
		this.allAttrDataHash = allAttrDataHash;
	}
}

package com.adventnet.servicedesk.cmdb.form;

import com.calvodex.servicedesk.mvc.ActionForm;

import java.util.HashMap;

/**
 * A CI to add or update: its id (none for a new CI), name, type, description, and its attribute
 * values keyed CI_<table>_<column>.
 */
public class AddCIForm extends ActionForm {
	private String ciId;
	private String ciName;
	private String ciTypeId;
	private String ciDescription;
	private HashMap allCIDataHash;

	public String getCiId() {
		return ciId;
	}

	public void setCiId(String ciId) {
		this.ciId = ciId;
	}

	public String getCiName() {
		return ciName;
	}

	public void setCiName(String ciName) {
		this.ciName = ciName;
	}

	public String getCiTypeId() {
		return ciTypeId;
	}

	public void setCiTypeId(String ciTypeId) {
		this.ciTypeId = ciTypeId;
	}

	public String getCiDescription() {
		return ciDescription;
	}

	public void setCiDescription(String ciDescription) {
		this.ciDescription = ciDescription;
	}

	public HashMap getAllCIDataHash() {
		return allCIDataHash;
	}

	public void setAllCIDataHash(HashMap allCIDataHash) {
		this.allCIDataHash = allCIDataHash;
	}
}

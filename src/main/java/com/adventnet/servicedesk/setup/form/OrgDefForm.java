/*
 * Holds the values of the organization details page as plain strings, each read and written
 * through a getter and setter pair with no checks or conversion, so whatever was set, null
 * included, is returned unchanged.
 */
package com.adventnet.servicedesk.setup.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * The organization details page: name, description, which logos to show, and the save button.
 */
public class OrgDefForm extends ActionForm {
	private String organizationName;
	private String organizationDesc;
	private String updateButton;
	/**
	 * Kept as strings rather than booleans, so any checkbox value, or null when none was set,
	 * passes through unchanged.
	 */
	private String logCheck;
	private String headCheck;

	public String getOrganizationName() {
		return organizationName;
	}

	public void setOrganizationName(String organizationName) {
		this.organizationName = organizationName;
	}

	public String getOrganizationDesc() {
		return organizationDesc;
	}

	public void setOrganizationDesc(String organizationDesc) {
		this.organizationDesc = organizationDesc;
	}

	public String getUpdateButton() {
		return updateButton;
	}

	public void setUpdateButton(String updateButton) {
		this.updateButton = updateButton;
	}

	public String getLogCheck() {
		return logCheck;
	}

	public void setLogCheck(String logCheck) {
		this.logCheck = logCheck;
	}

	public String getHeadCheck() {
		return headCheck;
	}

	public void setHeadCheck(String headCheck) {
		this.headCheck = headCheck;
	}
}

/*
 * Carries the one value of a vendor to add, its organization name, kept as set with no checks.
 */
package com.adventnet.servicedesk.setup.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * A vendor to add.
 */
public class VendorDefForm extends ActionForm {
	private String organizationName;

	public String getOrganizationName() {
		return organizationName;
	}

	public void setOrganizationName(String organizationName) {
		this.organizationName = organizationName;
	}
}

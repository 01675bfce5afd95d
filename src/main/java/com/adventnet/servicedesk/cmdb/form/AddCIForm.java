package com.adventnet.servicedesk.cmdb.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * The add-CI form: the CI's type, name, site and description.
 */
public class AddCIForm extends ActionForm {
	private String ciTypeId;
	private String ciName;
	private Long siteId;
	private String description;

	public String getCiTypeId() {
		return ciTypeId;
	}

	public void setCiTypeId(String ciTypeId) {
		this.ciTypeId = ciTypeId;
	}

	public String getCiName() {
		return ciName;
	}

	public void setCiName(String ciName) {
		this.ciName = ciName;
	}

	public Long getSiteId() {
		return siteId;
	}

	public void setSiteId(Long siteId) {
		this.siteId = siteId;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}

/*
 * Carries the fields of the add or edit CI page to CMDBUtil.updateCIDetails. That method parses
 * ciTypeId with Long.valueOf, treats a null ciId as a new CI, and copies the allCIDataHash entries
 * keyed CI_CI_<column> into the CI row.
 */
package com.adventnet.servicedesk.cmdb.form;

import com.calvodex.servicedesk.mvc.ActionForm;

import java.util.HashMap;

/**
 * The add-CI form: the CI's type, name, site and description; for an update the CI and its other values.
 */
public class AddCIForm extends ActionForm {
	private String ciTypeId;
	private String ciName;
	private Long siteId;
	private String description;
	/**
	 * updateCIDetails writes this value, not description, into the CI's DESCRIPTION column.
	 */
	private String ciId;
	private String ciDescription;
	/**
	 * Keys are request parameter names such as CI_CI_<column>, and updateCIDetails skips the map
	 * when it is null.
	 */
	private HashMap allCIDataHash;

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

	public String getCiId() {
		return ciId;
	}

	public void setCiId(String ciId) {
		this.ciId = ciId;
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

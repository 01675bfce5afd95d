/*
 * Carries one SLA between its add and edit page and the code behind it, with every field a plain
 * property and no validation, so nulls, negative times or a response time above the resolution
 * time pass through as set.
 */
package com.adventnet.servicedesk.setup.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * An SLA on its add and edit page: name, description, response and resolution times in minutes.
 * addButton or updateButton is set when the page is submitted.
 */
public class SLADefForm extends ActionForm {
	/**
	 * Boxed, so the id can stay null until set, as can the two time fields.
	 */
	private Long slaID;
	private String slaName;
	private String description;
	/**
	 * Minutes held as an object, not a primitive, so callers must check for null before
	 * arithmetic: unboxing a null responseTime throws NullPointerException.
	 */
	private Long responseTime;
	private Long resolutionTime;
	private String addButton;
	private String updateButton;

	public Long getSlaID() {
		return slaID;
	}

	public void setSlaID(Long slaID) {
		this.slaID = slaID;
	}

	public String getSlaName() {
		return slaName;
	}

	public void setSlaName(String slaName) {
		this.slaName = slaName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Long getResponseTime() {
		return responseTime;
	}

	public void setResponseTime(Long responseTime) {
		this.responseTime = responseTime;
	}

	public Long getResolutionTime() {
		return resolutionTime;
	}

	public void setResolutionTime(Long resolutionTime) {
		this.resolutionTime = resolutionTime;
	}

	public String getAddButton() {
		return addButton;
	}

	public void setAddButton(String addButton) {
		this.addButton = addButton;
	}

	public String getUpdateButton() {
		return updateButton;
	}

	public void setUpdateButton(String updateButton) {
		this.updateButton = updateButton;
	}
}

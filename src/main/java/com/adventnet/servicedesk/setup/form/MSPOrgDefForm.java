/*
 * Adds five MSP fields to the organization form: support address, sender name, advisory id,
 * advisory text and an enabled flag. Each is stored and returned unchanged, with no checks.
 */
package com.adventnet.servicedesk.setup.form;

/**
 * The organization details of the MSP edition: also the account's support address, sender name
 * and advisory.
 */
public class MSPOrgDefForm extends OrgDefForm {
	private String supportMailAddress;
	private String senderName;
	/**
	 * The advisory is held both as an id and as text. Nothing in this class ties the two together.
	 */
	private Long advisoryId;
	private String advisory;
	/**
	 * A boxed Boolean stays null until it is set, which is distinct from false.
	 */
	private Boolean enabled;

	public String getSupportMailAddress() {
		return supportMailAddress;
	}

	public void setSupportMailAddress(String supportMailAddress) {
		this.supportMailAddress = supportMailAddress;
	}

	public String getSenderName() {
		return senderName;
	}

	public void setSenderName(String senderName) {
		this.senderName = senderName;
	}

	public Long getAdvisoryId() {
		return advisoryId;
	}

	public void setAdvisoryId(Long advisoryId) {
		this.advisoryId = advisoryId;
	}

	public String getAdvisory() {
		return advisory;
	}

	public void setAdvisory(String advisory) {
		this.advisory = advisory;
	}

	public Boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}
}

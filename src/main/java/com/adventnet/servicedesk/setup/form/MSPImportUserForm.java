package com.adventnet.servicedesk.setup.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * The user import wizard: its step, the site chosen for the users, and whether the CSV names
 * each user's account.
 */
public class MSPImportUserForm extends ActionForm {
	private String step;
	private String siteId;
	private Boolean accountInCsv = Boolean.FALSE;

	public String getStep() {
		return step;
	}

	public void setStep(String step) {
		this.step = step;
	}

	public String getSiteId() {
		return siteId;
	}

	public void setSiteId(String siteId) {
		this.siteId = siteId;
	}

	public Boolean getAccountInCsv() {
		return accountInCsv;
	}

	public void setAccountInCsv(Boolean accountInCsv) {
		this.accountInCsv = accountInCsv;
	}
}

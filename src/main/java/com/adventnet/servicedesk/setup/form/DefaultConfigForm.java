package com.adventnet.servicedesk.setup.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * The default notification settings page: the submit button and the purchase notification box
 * (property22).
 */
public class DefaultConfigForm extends ActionForm {
	private String submit;
	private String property22;

	public String getSubmit() {
		return submit;
	}

	public void setSubmit(String submit) {
		this.submit = submit;
	}

	public String getProperty22() {
		return property22;
	}

	public void setProperty22(String property22) {
		this.property22 = property22;
	}
}

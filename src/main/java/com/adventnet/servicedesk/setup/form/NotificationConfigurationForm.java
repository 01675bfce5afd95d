/*
 * Holds a notification template's type, subject and content as three plain string properties.
 * Nothing is validated or defaulted, so any unset field stays null.
 */
package com.adventnet.servicedesk.setup.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * A notification template: its type, subject and content.
 */
public class NotificationConfigurationForm extends ActionForm {
	private String notifType;
	private String subject;
	private String content;

	public String getNotifType() {
		return notifType;
	}

	public void setNotifType(String notifType) {
		this.notifType = notifType;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}

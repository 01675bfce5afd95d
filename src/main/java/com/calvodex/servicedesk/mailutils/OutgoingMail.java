package com.calvodex.servicedesk.mailutils;

import java.util.HashMap;

/**
 * A mail to send: recipients (comma-separated), subject, body of the content type, and the files
 * shown inline in an HTML body, by content id.
 */
public class OutgoingMail {
	String toAddress;
	String title;
	String description;
	String contentType = "text/plain";
	HashMap inlineAttachments;

	OutgoingMail() {
	}

	public String getToAddress() {
		return toAddress;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getContentType() {
		return contentType;
	}

	public HashMap getInlineAttachments() {
		return inlineAttachments;
	}

	String ccAddress;

	public String getCcAddress() {
		return ccAddress;
	}

	Long accountId;

	/** The account the mail is sent for, or null. */
	public Long getAccountId() {
		return accountId;
	}
}

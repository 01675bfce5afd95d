package com.calvodex.servicedesk.mailutils;

import java.util.HashMap;

/**
 * Builds an OutgoingMail.
 */
public class OutgoingMailBuilder {
	private final OutgoingMail mail = new OutgoingMail();

	public OutgoingMailBuilder setToAddress(String toAddress) {
		mail.toAddress = toAddress;
		return this;
	}

	public OutgoingMailBuilder setTitle(String title) {
		mail.title = title;
		return this;
	}

	public OutgoingMailBuilder setDescription(String description) {
		mail.description = description;
		return this;
	}

	public OutgoingMailBuilder setContentType(String contentType) {
		mail.contentType = contentType;
		return this;
	}

	/** Content id to the path of a file shown in the body (cid:...); null for none. */
	public OutgoingMailBuilder setInlineAttachments(HashMap inlineAttachments) {
		mail.inlineAttachments = inlineAttachments;
		return this;
	}

	public OutgoingMail build() {
		return mail;
	}

	/** The account the mail is sent for (null for none): its sender name becomes the From name. */
	public OutgoingMailBuilder setAccountId(Long accountId) {
		mail.accountId = accountId;
		return this;
	}

	/** Comma-separated copy recipients; null for none. */
	public OutgoingMailBuilder setCcAddress(String ccAddress) {
		mail.ccAddress = ccAddress;
		return this;
	}
}

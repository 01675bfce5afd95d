package com.calvodex.sdpod.v3api;

/**
 * A refused API call: the message key (looked up in the message bundle for the reply), the status
 * code (4001 invalid value, 4002 not allowed, 4005 unsupported operation, 4007 not found, 4012
 * mandatory field missing) and the field at fault, if any.
 */
public class SDPAPIException extends Exception {
	private final int statusCode;
	private final String fieldName;

	public SDPAPIException(String messageKey, int statusCode, String fieldName) {
		super(messageKey);
		this.statusCode = statusCode;
		this.fieldName = fieldName;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getFieldName() {
		return fieldName;
	}

	/** The HTTP status of the reply. */
	public int getHttpStatus() {
		return statusCode == 4002 ? 403 : statusCode == 4007 ? 404 : statusCode == 4005 ? 405 : 400;
	}
}

package com.adventnet.servicedesk;

/**
 * A failed operation, with an error code.
 */
public class ServiceDeskException extends Exception {
	private int errorCode;

	public ServiceDeskException(String message) {
		super(message);
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}

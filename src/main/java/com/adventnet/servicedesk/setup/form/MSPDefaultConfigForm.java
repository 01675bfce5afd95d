/*
 * Extends the default notification form with four string switches for sales-rep mail when a
 * request is added, updated, closed or gets a thread. Each is a plain getter and setter over its
 * own field, with no conversion or check.
 */
package com.adventnet.servicedesk.setup.form;

/**
 * The default notification settings of the MSP edition: also the four sales-rep notifications,
 * each "on" or "off".
 */
public class MSPDefaultConfigForm extends DefaultConfigForm {
	private String salesRepEmailReqOnAdd;
	private String salesRepEmailReqOnUpdate;
	private String salesRepEmailReqOnClose;
	private String salesRepEmailReqOnThread;

	public String getSalesRepEmailReqOnAdd() {
		return salesRepEmailReqOnAdd;
	}

	/**
	 * The on and off values are not enforced here; any string, or null, is stored unchanged.
	 */
	public void setsalesRepEmailReqOnAdd(String value) {
		salesRepEmailReqOnAdd = value;
	}

	public String getSalesRepEmailReqOnUpdate() {
		return salesRepEmailReqOnUpdate;
	}

	public void setsalesRepEmailReqOnUpdate(String value) {
		salesRepEmailReqOnUpdate = value;
	}

	public String getSalesRepEmailReqOnClose() {
		return salesRepEmailReqOnClose;
	}

	public void setsalesRepEmailReqOnClose(String value) {
		salesRepEmailReqOnClose = value;
	}

	public String getSalesRepEmailReqOnThread() {
		return salesRepEmailReqOnThread;
	}

	public void setsalesRepEmailReqOnThread(String value) {
		salesRepEmailReqOnThread = value;
	}
}

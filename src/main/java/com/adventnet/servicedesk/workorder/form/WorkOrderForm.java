package com.adventnet.servicedesk.workorder.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * A request as a page or a request operation gives it: the request, its requester, account and site.
 */
public class WorkOrderForm extends ActionForm {
	private String workOrderID;
	private String reqID;
	private String siteID;
	private Long accountID;
	private String accountName;

	public String getWorkOrderID() {
		return workOrderID;
	}

	public void setWorkOrderID(String workOrderID) {
		this.workOrderID = workOrderID;
	}

	/** The requester's user id, or null. */
	public String getReqID() {
		return reqID;
	}

	public void setReqID(String reqID) {
		this.reqID = reqID;
	}

	/** The site id as text; null, "", "0" or "null" when there is none. */
	public String getSiteID() {
		return siteID;
	}

	public void setSiteID(String siteID) {
		this.siteID = siteID;
	}

	public Long getAccountID() {
		return accountID;
	}

	public void setAccountID(Long accountID) {
		this.accountID = accountID;
	}

	public String getAccountName() {
		return accountName;
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}
}

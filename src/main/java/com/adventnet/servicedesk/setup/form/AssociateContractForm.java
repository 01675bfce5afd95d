package com.adventnet.servicedesk.setup.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * The contract choice of a request: the contract (null until chosen, 0 for none) and what happens
 * to the request's worklogs ("true" or "on" for yes).
 */
public class AssociateContractForm extends ActionForm {
	private String woId;
	private Long contractId;
	private String convertWorklogs;
	private String nonBillable;
	private String markRequestAsNonBillable;

	public String getWoId() {
		return woId;
	}

	public void setWoId(String woId) {
		this.woId = woId;
	}

	public Long getContractId() {
		return contractId;
	}

	public void setContractId(Long contractId) {
		this.contractId = contractId;
	}

	/** Whether the request's worklogs move to the contract. */
	public String getConvertWorklogs() {
		return convertWorklogs;
	}

	public void setConvertWorklogs(String convertWorklogs) {
		this.convertWorklogs = convertWorklogs;
	}

	/** Whether the request's worklogs become non-billable. */
	public String getNonBillable() {
		return nonBillable;
	}

	public void setNonBillable(String nonBillable) {
		this.nonBillable = nonBillable;
	}

	public String getMarkRequestAsNonBillable() {
		return markRequestAsNonBillable;
	}

	public void setMarkRequestAsNonBillable(String markRequestAsNonBillable) {
		this.markRequestAsNonBillable = markRequestAsNonBillable;
	}
}

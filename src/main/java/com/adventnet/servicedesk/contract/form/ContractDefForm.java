package com.adventnet.servicedesk.contract.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * A maintenance contract on its add, edit and renew page: name and period (yyyy-MM-dd).
 * addButton or updateButton is set when the page is submitted.
 */
public class ContractDefForm extends ActionForm {
	private String contractID;
	private String contractName;
	private String fromDate;
	private String toDate;
	private String addButton;
	private String updateButton;

	public String getContractID() {
		return contractID;
	}

	public void setContractID(String contractID) {
		this.contractID = contractID;
	}

	public String getContractName() {
		return contractName;
	}

	public void setContractName(String contractName) {
		this.contractName = contractName;
	}

	public String getFromDate() {
		return fromDate;
	}

	public void setFromDate(String fromDate) {
		this.fromDate = fromDate;
	}

	public String getToDate() {
		return toDate;
	}

	public void setToDate(String toDate) {
		this.toDate = toDate;
	}

	public String getAddButton() {
		return addButton;
	}

	public void setAddButton(String addButton) {
		this.addButton = addButton;
	}

	public String getUpdateButton() {
		return updateButton;
	}

	public void setUpdateButton(String updateButton) {
		this.updateButton = updateButton;
	}
}

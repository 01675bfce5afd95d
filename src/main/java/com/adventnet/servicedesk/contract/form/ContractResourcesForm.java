package com.adventnet.servicedesk.contract.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * The resources page of a maintenance contract: the contract and the text searched in the
 * resource names.
 */
public class ContractResourcesForm extends ActionForm {
	private String contractID;
	private String searchString;

	public String getContractID() {
		return contractID;
	}

	public void setContractID(String contractID) {
		this.contractID = contractID;
	}

	public String getSearchString() {
		return searchString;
	}

	public void setSearchString(String searchString) {
		this.searchString = searchString;
	}
}

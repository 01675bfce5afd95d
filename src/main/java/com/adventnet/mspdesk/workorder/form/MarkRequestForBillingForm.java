/*
 * Carries the mark-for-billing form state that MarkRequestForBillingAction fills and reads: the
 * work order id and plan type the action sets, the add button that marks a submit, and the REQBILL
 * or REQNONBILL operation. The whole form is handed to the billing utility.
 */
package com.adventnet.mspdesk.workorder.form;

import com.calvodex.servicedesk.mvc.ActionForm;

public class MarkRequestForBillingForm extends ActionForm {
	private String workOrderID = null;

	public String getWorkOrderID() {
		return workOrderID;
	}

	public void setWorkOrderID(String workOrderID) {
		this.workOrderID = workOrderID;
	}
	
	private String desc = null;

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}
	
	/**
	 * Non-null only on a submit; the action clears it after processing.
	 */
	private String addButton   =   null;

	public String getAddButton() {
		return addButton;
	}

	public void setAddButton(String addButton) {
		this.addButton = addButton;
	}
	
	private String operation = null;
	/**
	 * @param operation the operation to set
	 */
	public void setOperation(String operation) {
		this.operation = operation;
	}

	/**
	 * @return the operation
	 */
	public String getOperation() {
		return operation;
	}
	
	/**
	 * Set to on or off by the action for a non-bill operation when worklog billability may not be
	 * edited; otherwise left as it was.
	 */
	private String allWorklogs;

	public void setAllWorklogs(String allWorklogs) {
        this.allWorklogs = allWorklogs;
    }

    public String getAllWorklogs() {
        return allWorklogs;
    }
    
    /**
     * Defaults to false rather than null.
     */
    private Boolean isFromJobSheet = false;

    public void setIsFromJobSheet(Boolean isFromJobSheet) {
        this.isFromJobSheet = isFromJobSheet;
    }

    public Boolean getIsFromJobSheet() {
        return isFromJobSheet;
    }

	String planType = null;
		
    public String getPlanType() {
        return planType;
    }

    public void setPlanType(String planType) {
        this.planType = planType;
    }

}

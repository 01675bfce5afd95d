package com.adventnet.servicedesk.setup.form;

import com.adventnet.mspdesk.util.CriteriaBasedBillingUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * A bill rule on the add and edit pages: its name and description, and its rows, each a request
 * field, the value it must have and the hourly rate then charged (parallel arrays criteriaField,
 * criteriaValue and rate). The button pressed is the one that is not null.
 */
public class BillRuleForm extends ActionForm {
	private Long billRuleId;
	private String billRuleName;
	private String description;
	private String[] criteriaField;
	private String[] criteriaValue;
	private String[] rate;
	private String saveButton;
	private String saveAndAddNew;
	private String updateButton;
	private String updateAndAddNew;
	private List<List> brRowList = new ArrayList<List>();
	private List<String> criteriaFields;

	/** The fields a rule row may test, for the page's choice. */
	public void initBillRuleForm() throws Exception {
		criteriaFields = CriteriaBasedBillingUtil.CRITERIA_FIELDS;
	}

	public void reset(ActionMapping mapping, HttpServletRequest request) {
		billRuleId = null;
		billRuleName = description = saveButton = saveAndAddNew = updateButton = updateAndAddNew = null;
		criteriaField = criteriaValue = rate = null;
		brRowList = new ArrayList<List>();
	}

	public Long getBillRuleId() {
		return billRuleId;
	}

	public void setBillRuleId(Long billRuleId) {
		this.billRuleId = billRuleId;
	}

	public String getBillRuleName() {
		return billRuleName;
	}

	public void setBillRuleName(String billRuleName) {
		this.billRuleName = billRuleName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String[] getCriteriaField() {
		return criteriaField;
	}

	public void setCriteriaField(String[] criteriaField) {
		this.criteriaField = criteriaField;
	}

	public String[] getCriteriaValue() {
		return criteriaValue;
	}

	public void setCriteriaValue(String[] criteriaValue) {
		this.criteriaValue = criteriaValue;
	}

	public String[] getRate() {
		return rate;
	}

	public void setRate(String[] rate) {
		this.rate = rate;
	}

	public String getSaveButton() {
		return saveButton;
	}

	public void setSaveButton(String saveButton) {
		this.saveButton = saveButton;
	}

	public String getSaveAndAddNew() {
		return saveAndAddNew;
	}

	public void setSaveAndAddNew(String saveAndAddNew) {
		this.saveAndAddNew = saveAndAddNew;
	}

	public String getUpdateButton() {
		return updateButton;
	}

	public void setUpdateButton(String updateButton) {
		this.updateButton = updateButton;
	}

	public String getUpdateAndAddNew() {
		return updateAndAddNew;
	}

	public void setUpdateAndAddNew(String updateAndAddNew) {
		this.updateAndAddNew = updateAndAddNew;
	}

	/** The rule's rows as [field, value, rate]. */
	public List<List> getBrRowList() {
		return brRowList;
	}

	public void setBrRowList(List<List> brRowList) {
		this.brRowList = brRowList;
	}

	public List<String> getCriteriaFields() {
		return criteriaFields;
	}

	public String toString() {
		return "BillRuleForm[id=" + billRuleId + ", name=" + billRuleName + ", fields=" + Arrays.toString(criteriaField)
				+ ", values=" + Arrays.toString(criteriaValue) + ", rates=" + Arrays.toString(rate) + "]";
	}
}

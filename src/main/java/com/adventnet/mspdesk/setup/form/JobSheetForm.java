/*
 * Form bean carrying a job sheet's name, ID and description, the submitted add button value and
 * the selected content options between the page and its action.
 */
package com.adventnet.mspdesk.setup.form;

import com.calvodex.servicedesk.mvc.ActionForm;

public class JobSheetForm extends ActionForm{
         
        private String desc = null;
	private String addButton ;
	private String contentOption[];

        public String getDesc() {
                return desc;
        }
		
        public void setDesc(String desc){
                this.desc = desc;
        }
		
	public String getAddButton() {
		return addButton;
	}
		
	public void setAddButton(String addButton) {
		this.addButton = addButton;
	}
		
	/**
	 * The array reference is stored and returned without copying, so the caller and the form share
	 * one instance.
	 */
	public void setContentOption(String[] contentOptionArg) {
		this.contentOption = contentOptionArg;
	}
		
	public String[] getContentOption() {
		return contentOption;
	}

        private String jobSheetName = null;
		
	public String getJobSheetName() {
		return jobSheetName;
	}
		
	public void setJobSheetName(String jobSheetName){
		this.jobSheetName = jobSheetName;
	}

	private String jobSheetId = null;

	public String getJobSheetId() {
		return jobSheetId;
	}

	public void setJobSheetId(String jobSheetId){
		this.jobSheetId = jobSheetId;
	}
}

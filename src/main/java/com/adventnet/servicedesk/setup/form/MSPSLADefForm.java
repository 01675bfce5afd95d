package com.adventnet.servicedesk.setup.form;

/**
 * The SLA page of the MSP edition: also the service plans the SLA applies to.
 */
public class MSPSLADefForm extends SLADefForm {
	private String[] servicePlanList;

	public String[] getServicePlanList() {
		return servicePlanList;
	}

	public void setServicePlanList(String[] servicePlanList) {
		this.servicePlanList = servicePlanList;
	}
}

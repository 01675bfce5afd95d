package com.adventnet.mspdesk.util;

/**
 * The service plan of a billing contract: how the contract charges (Fixed Charge, Charge Per Hour
 * or Charge Per Incident).
 */
public class ServicePlanDetails {
	private final String planType;

	public ServicePlanDetails(String planType) {
		this.planType = planType;
	}

	public String getPlanType() {
		return planType;
	}
}

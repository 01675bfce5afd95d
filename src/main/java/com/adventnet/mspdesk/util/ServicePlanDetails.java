package com.adventnet.mspdesk.util;

/**
 * The service plan of a billing contract: how its requests are charged ("Charge Per Incident",
 * "Charge Per Hour", "Fixed Charge"); no plan type when there is no contract.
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

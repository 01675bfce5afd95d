package com.calvodex.servicedesk.utils;

/**
 * Technician auto-assignment rules of the MSP edition.
 */
public class MSPTechAutoAssignUtil {
	/** The criterion id of the request's account. */
	public static int accountOption = 16;

	private MSPTechAutoAssignUtil() {
	}
}

package com.calvodex.mdh;

/**
 * The helpdesk settings of the MSP edition.
 */
public class MSPMDHSettings extends MDHSettings {
	private static MSPMDHSettings settings = new MSPMDHSettings();

	private MSPMDHSettings() {
	}

	public static MSPMDHSettings getInstance() {
		return settings;
	}

	/** Whether the installation runs more than one helpdesk. */
	public boolean isMDHSetup() {
		return getHelpdeskDetails().size() > 1;
	}
}

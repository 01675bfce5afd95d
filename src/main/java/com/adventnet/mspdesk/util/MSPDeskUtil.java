package com.adventnet.mspdesk.util;

/**
 * MSP permissions and lookups shared by the screens.
 */
public class MSPDeskUtil {
	private static MSPDeskUtil util;

	protected MSPDeskUtil() {
	}

	public static synchronized MSPDeskUtil getInstance() {
		if (util == null) {
			util = new MSPDeskUtil();
		}
		return util;
	}

	/** Whether the MSP organization's problems are shown to the accounts (MSPSettings SHOW_MSP_PROBLEMS). */
	public boolean showMSPProblems() throws Exception {
		return com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("MSPSettings", "SHOW_MSP_PROBLEMS");
	}

	/** Whether the MSP organization's CABs serve every account too (ChangeConfigurations DEFAULT_CAB). */
	public boolean isDefaultCABFeatureEnabled() throws Exception {
		return "true".equalsIgnoreCase((String) com.adventnet.servicedesk.utils.DBUtilities.getInstance().getResultObject("ChangeConfigurations",
				new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("ChangeConfigurations", "PARAMETER"), "DEFAULT_CAB",
						com.adventnet.ds.query.QueryConstants.EQUAL), "PARAMVALUE"));
	}
}

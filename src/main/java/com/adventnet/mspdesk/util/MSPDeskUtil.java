package com.adventnet.mspdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;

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

	/** Whether SLAs are tied to service plans (GlobalConfig MSPSettings/SLA_BY_SERVICEPLAN). */
	public boolean isSLAbyServicePlanEnabled() throws Exception {
		return ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("MSPSettings", "SLA_BY_SERVICEPLAN");
	}

	/**
	 * Whether the current user works with the account of the entity: for module "Contract" the
	 * maintenance contract's account. A new entity (no id) or one without an account is allowed.
	 */
	public boolean isUserAuthorised(String entityId, String module) throws Exception {
		if (entityId == null || entityId.isEmpty()) {
			return true;
		}
		if (!"Contract".equals(module) || !entityId.matches("\\d+")) {
			return false;
		}
		Long accountId = (Long) DBUtilities.getInstance().getResultObject("ContractAccountMapping",
				new Criteria(Column.getColumn("ContractAccountMapping", "CONTRACTID"), Long.valueOf(entityId), QueryConstants.EQUAL), "ACCOUNTID");
		return accountId == null || AccountUtil.getInstance().isUserPermittedForAccount(accountId, null);
	}

	/** The persistence layer that deletes rows by criteria and refuses rows that others refer to. */
	public DataAccessUtil getMSPPersistenceRemote() {
		return ResourcesUtil.getInstance();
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

	/** Whether the current user may see the billing contracts associated with requests. */
	public boolean hasPermissionToViewAssociatedBillingContract() throws Exception {
		ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
		return sdUtil.isUserContainsRole("ViewContract") || sdUtil.isUserContainsRole("AddBillingContract");
	}
}

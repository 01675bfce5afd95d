package com.adventnet.mspdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;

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

	/** The account of the request, or null. */
	public Long getWOAccountId(Long woId) throws Exception {
		return (Long) DBUtilities.getInstance().getResultObject("WorkOrderAccountMapping",
				new Criteria(Column.getColumn("WorkOrderAccountMapping", "WORKORDERID"), woId, QueryConstants.EQUAL), "ACCOUNTID");
	}

	public Long getSiteForWorkOrder(Long woId) throws Exception {
		return (Long) DBUtilities.getInstance().getResultObject("WorkOrder",
				new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId, QueryConstants.EQUAL), "SITEID");
	}

	/** The account whose support address (AccountDefinition.SUPPORT_EMAIL) the address is, or null. */
	public Long getAccountIdForEmailAddress(String emailAddress) throws Exception {
		if (emailAddress == null || emailAddress.trim().isEmpty()) {
			return null;
		}
		return (Long) DBUtilities.getInstance().getResultObject("AccountDefinition",
				new Criteria(Column.getColumn("AccountDefinition", "SUPPORT_EMAIL"), emailAddress.trim(), QueryConstants.EQUAL, false), "ORG_ID");
	}

	/** The account of the first of the comma-separated addresses that is an account's support address. */
	public Long getAccountIdForEmailAddresses(String emailAddresses) throws Exception {
		for (String address : emailAddresses.split(",")) {
			Long accountId = getAccountIdForEmailAddress(address);
			if (accountId != null) {
				return accountId;
			}
		}
		return null;
	}

	/** A requester of the MSP organization itself, who raises requests for the accounts. */
	public boolean isMSPRequester(Long userId) throws Exception {
		return UserAdminUtil.getInstance().isRequester(userId)
				&& AccountUtil.getInstance().getMSPOrganization().equals(AccountUtil.getInstance().getRequesterAccount(userId));
	}

	public boolean getGlobalconfigBooleanValue(String category, String parameter) throws Exception {
		return ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral(category, parameter);
	}

	/** The accounts a request template is limited to; request templates are not limited to accounts here (null). */
	public ArrayList<Long> getAccountsForTemplate(Long templateId) throws Exception {
		return null;
	}

	/** Technicians holding ViewContract or AddBillingContract see the billing contract of requests. */
	public boolean hasPermissionToViewAssociatedBillingContract() throws Exception {
		ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
		return sdUtil.isTechnician() && (sdUtil.isUserContainsRole("ViewContract") || sdUtil.isUserContainsRole("AddBillingContract"));
	}

	public boolean hasPermissionToAssociateContract() throws Exception {
		return ServiceDeskUtil.getInstance().isTechnician() && ServiceDeskUtil.getInstance().isUserContainsRole("AddBillingContract");
	}

	/** Whether the user may decide himself if worklogs are billable (else the business rules decide). */
	public boolean canModifyIsBillableWorkLogField() throws Exception {
		return hasPermissionToAssociateContract();
	}
}

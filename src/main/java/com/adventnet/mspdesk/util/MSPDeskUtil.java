package com.adventnet.mspdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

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

	/**
	 * Sets which per-account notifications the accounts have ("bulkassociate"): each account's copy
	 * of every default notification (a NotificationContent row mapped to no account) is enabled when
	 * its type is listed and disabled otherwise; a missing copy is made from the default. Account 0
	 * stands for every account and the defaults themselves.
	 */
	public void updateNotificationStatus(String[] notificationTypes, Object[] accountIds, String action) throws Exception {
		List<String> enabled = Arrays.asList(notificationTypes);
		List<Long> accounts = new ArrayList<Long>();
		for (Object accountId : accountIds) {
			if (Long.valueOf(accountId.toString()) == 0L) {
				accounts.add(null);
				accounts.addAll(AccountUtil.getInstance().getAllAccounts_ReadOnly().keySet());
			} else {
				accounts.add(Long.valueOf(accountId.toString()));
			}
		}
		SelectQuery query = new SelectQueryImpl(Table.getTable("NotificationContent"));
		query.addJoin(new Join("NotificationContent", "NotifyRulesAccountMapping", new String[] {"NOTIFICATIONCONTENTID"},
				new String[] {"NOTIFICATIONID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("NotificationContent", "*"));
		query.addSelectColumn(Column.getColumn("NotifyRulesAccountMapping", "*"));
		DataObject notifications = DataAccessUtil.getInstance().get(query);
		Criteria ofDefaults = new Criteria(Column.getColumn("NotifyRulesAccountMapping", "ACCOUNTID"), null, QueryConstants.EQUAL);
		List<Row> defaults = new ArrayList<Row>();
		for (Iterator rows = notifications.getRows("NotificationContent", ofDefaults); rows.hasNext();) {
			defaults.add((Row) rows.next());
		}
		for (Row template : defaults) {
			Object type = template.get("NOTIFICATIONTYPE");
			for (Long accountId : accounts) {
				Row row = notifications.getRow("NotificationContent", new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), type, QueryConstants.EQUAL)
						.and(new Criteria(Column.getColumn("NotifyRulesAccountMapping", "ACCOUNTID"), accountId, QueryConstants.EQUAL)));
				if (row == null) {
					row = new Row("NotificationContent");
					for (String column : new String[] {"NOTIFICATIONTYPE", "SUBJECT", "CONTENT", "ESCALATETOID"}) {
						row.set(column, template.get(column));
					}
					Row mapping = new Row("NotifyRulesAccountMapping");
					mapping.set("NOTIFICATIONID", row.get("NOTIFICATIONCONTENTID"));
					mapping.set("ACCOUNTID", accountId);
					notifications.addRow(row);
					notifications.addRow(mapping);
				} else {
					notifications.updateRow(row);
				}
				row.set("ISENABLED", enabled.contains(type));
			}
		}
		ResourcesUtil.getInstance().update(notifications);
	}
}

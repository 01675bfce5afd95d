package com.calvodex.servicedesk;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;

/**
 * Rows the request tests need: requests, accounts with a site, users, billing contracts, worklogs.
 */
public final class RequestFixtures {
	private RequestFixtures() {
	}

	/** Adds a row of the columns and values; its generated keys are filled in. */
	public static Row insert(String table, Object... columnsAndValues) throws Exception {
		DataObject data = ResourcesUtil.getInstance().constructDataObject();
		Row row = new Row(table);
		for (int i = 0; i < columnsAndValues.length; i += 2) {
			row.set((String) columnsAndValues[i], columnsAndValues[i + 1]);
		}
		data.addRow(row);
		ResourcesUtil.getInstance().add(data);
		return row;
	}

	/** The column of the table's row whose key column holds the key, or null. */
	public static Object value(String table, String keyColumn, Object key, String column) throws Exception {
		return DBUtilities.getInstance().getResultObject(table, new Criteria(Column.getColumn(table, keyColumn), key, QueryConstants.EQUAL), column);
	}

	/** A request of the site and account, with the status (1 Open, 2 On Hold, 3 Resolved). */
	public static Long request(String title, Long siteId, Long accountId, long statusId, Long requesterId) throws Exception {
		Object woId = insert("WorkOrder", "TITLE", title, "SITEID", siteId, "REQUESTERID", requesterId, "CREATEDTIME", 0L).get("WORKORDERID");
		insert("WorkOrderStates", "WORKORDERID", woId, "STATUSID", statusId);
		if (accountId != null) {
			insert("WorkOrderAccountMapping", "WORKORDERID", woId, "ACCOUNTID", accountId);
		}
		return (Long) woId;
	}

	/** A request of the sample site and account, raised by the sample requester. */
	public static Long request(String title, long statusId) throws Exception {
		return request(title, 3L, 2L, statusId, 3L);
	}

	/** A new account with one site: {account id, site id}. */
	public static Long[] account(String name) throws Exception {
		Long accountId = (Long) insert("SDOrganization", "NAME", name).get("ORG_ID");
		insert("AccountDefinition", "ORG_ID", accountId, "ORG_NAME", name);
		Long siteId = (Long) insert("SDOrganization", "NAME", name + " Site").get("ORG_ID");
		insert("SiteDefinition", "SITEID", siteId);
		insert("AccountSiteMapping", "ACCOUNTID", accountId, "SITEID", siteId);
		return new Long[] {accountId, siteId};
	}

	/** A requester of the account who signs in with the login name. */
	public static Long requester(String login, Long accountId) throws Exception {
		Object userId = insert("AaaUser", "FIRST_NAME", login).get("USER_ID");
		insert("AaaLogin", "USER_ID", userId, "NAME", login);
		insert("SDUser", "USERID", userId, "USERTYPE", "Requester", "EMAILID", login + "@example.test");
		insert("RequesterAccountMapping", "USERID", userId, "ACCOUNTID", accountId);
		return (Long) userId;
	}

	/** A contract of the account in force now, with a new service plan of the plan type. */
	public static Long contract(String name, Long accountId, String planType) throws Exception {
		Object planId = insert("ServicePlan", "SERVICEPLANNAME", name, "PLANTYPE", planType).get("SERVICEPLANID");
		return (Long) insert("AccountContract", "CONTRACTNAME", name, "ACCOUNTID", accountId, "SERVICEPLANID", planId).get("CONTRACTID");
	}

	public static Long worklog(Long woId) throws Exception {
		Object chargeId = insert("ChargesTable", "TECHNICIANID", 2L, "TIMESPENT", 60L).get("CHARGEID");
		insert("WorkOrderToCharge", "CHARGEID", chargeId, "WORKORDERID", woId);
		return (Long) chargeId;
	}
}

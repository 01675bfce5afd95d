package com.calvodex.servicedesk;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;

/** Accounts, CIs and requesters of the tests' own, written straight to the database. */
public final class CMDBTestData {
	private CMDBTestData() {
	}

	/** Adds a row of the column/value pairs; the row then holds its generated key. */
	public static Row insert(String table, Object... values) throws Exception {
		Row row = new Row(table);
		for (int i = 0; i < values.length; i += 2) {
			row.set((String) values[i], values[i + 1]);
		}
		DataObject data = ResourcesUtil.getInstance().constructDataObject();
		data.addRow(row);
		ResourcesUtil.getInstance().add(data);
		return row;
	}

	/** An account with its CI and a site "name Site": {account, site, account CI}. */
	public static long[] account(String name) throws Exception {
		long account = (Long) insert("SDOrganization", "NAME", name).get("ORG_ID");
		insert("AccountDefinition", "ORG_ID", account, "ORG_NAME", name);
		long site = (Long) insert("SDOrganization", "NAME", name + " Site").get("ORG_ID");
		insert("SiteDefinition", "SITEID", site);
		insert("AccountSiteMapping", "ACCOUNTID", account, "SITEID", site);
		long ci = ci(name, 1, null);
		insert("PortalAccounts", "ACCOUNTID", account, "CIID", ci);
		return new long[] {account, site, ci};
	}

	public static long ci(String name, long typeId, Long siteId) throws Exception {
		return (Long) insert("CI", "CINAME", name, "CITYPEID", typeId, "SITEID", siteId).get("CIID");
	}

	/** A requester of the account signing in as login, with a CI in the site: {user, CI}. */
	public static long[] requester(String login, long accountId, long siteId) throws Exception {
		long user = (Long) insert("AaaUser", "FIRST_NAME", login).get("USER_ID");
		insert("AaaLogin", "USER_ID", user, "NAME", login);
		long ci = ci(login, 3, siteId);
		insert("SDUser", "USERID", user, "USERTYPE", "Requester", "CIID", ci);
		insert("PortalUsers", "USERID", user, "CIID", ci);
		insert("RequesterAccountMapping", "USERID", user, "ACCOUNTID", accountId);
		return new long[] {user, ci};
	}

	/** The column of the row whose key column holds the key, or null. */
	public static Object value(String table, String column, String keyColumn, Object key) throws Exception {
		return DBUtilities.getInstance().getResultObject(table, new Criteria(Column.getColumn(table, keyColumn), key, QueryConstants.EQUAL), column);
	}
}

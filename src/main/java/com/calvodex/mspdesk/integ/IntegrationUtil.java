package com.calvodex.mspdesk.integ;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

/**
 * Secrets of the integrations, kept in PasswordInfo rows whose ids the settings rows hold.
 */
public class IntegrationUtil {
	private static final IntegrationUtil UTIL = new IntegrationUtil();

	private IntegrationUtil() {
	}

	public static IntegrationUtil getInstance() {
		return UTIL;
	}

	/**
	 * Stores the value as the secret whose PASSWORDID the settings row's column holds: that row of
	 * oldPwdDO is changed, or else a new row of newPwdDO is made and its id put in the settings row
	 * (save newPwdDO before settingsDO). Returns the PasswordInfo row.
	 */
	public Row updateDomainPassword(String column, String value, DataObject oldPwdDO, DataObject newPwdDO, Row settingsRow, DataObject settingsDO) throws Exception {
		Object id = settingsRow.get(column);
		Row password = id == null || "".equals(id) ? null
				: oldPwdDO.getRow("PasswordInfo", new Criteria(Column.getColumn("PasswordInfo", "PASSWORDID"), id, QueryConstants.EQUAL));
		if (password != null) {
			password.set("DOMAINPASSWORD", value);
			oldPwdDO.updateRow(password);
			return password;
		}
		password = new Row("PasswordInfo");
		password.set("DOMAINPASSWORD", value);
		newPwdDO.addRow(password);
		settingsRow.set(column, password.get("PASSWORDID"));
		settingsDO.updateRow(settingsRow);
		return password;
	}
}

package com.calvodex.servicedesk;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.db.api.RelationalAPI;
import java.sql.Connection;
import java.sql.Statement;

/** Adds a row of column, value pairs; its generated keys are filled in. */
public final class TestRows {
	private TestRows() {
	}

	public static Row add(String table, Object... columnsAndValues) throws Exception {
		DataObject dataObject = ResourcesUtil.getInstance().constructDataObject();
		Row row = new Row(table);
		for (int i = 0; i < columnsAndValues.length; i += 2) {
			row.set((String) columnsAndValues[i], columnsAndValues[i + 1]);
		}
		dataObject.addRow(row);
		ResourcesUtil.getInstance().add(dataObject);
		return row;
	}

	public static void sql(String... statements) throws Exception {
		try (Connection connection = RelationalAPI.getInstance().getConnection(); Statement statement = connection.createStatement()) {
			for (String one : statements) {
				statement.execute(one);
			}
		}
	}

	/** An active user named after the e-mail address's local part, signing in with that name, in the department (if any). */
	public static void user(long id, String type, String email, Long deptId) throws Exception {
		String name = email.substring(0, email.indexOf('@'));
		sql("INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (" + id + ", '" + name + "')",
				"INSERT INTO AaaLogin (USER_ID, NAME) VALUES (" + id + ", '" + name + "')",
				"INSERT INTO SDUser (USERID, USERTYPE, EMAILID) VALUES (" + id + ", '" + type + "', '" + email + "')");
		if (deptId != null) {
			sql("INSERT INTO UserDepartment (USERID, DEPTID) VALUES (" + id + ", " + deptId + ")");
		}
	}
}

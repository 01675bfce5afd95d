package com.calvodex.servicedesk;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.Statement;

/**
 * Rows that tests put straight into the database (only tables no cache is built from).
 */
public final class TestRows {
	private TestRows() {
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

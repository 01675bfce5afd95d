package com.adventnet.servicedesk.kbase;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.concurrent.atomic.AtomicInteger;

/** Rows for the knowledge base tests, each named apart from every other test's. */
public final class KbaseData {
	private static final AtomicInteger COUNT = new AtomicInteger();

	private KbaseData() {
	}

	public static String unique(String name) {
		return name + " " + COUNT.incrementAndGet();
	}

	/** Runs the statement; the generated key, else the update count. */
	public static long sql(String sql, Object... params) throws Exception {
		try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement s = c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
			for (int i = 0; i < params.length; i++) {
				s.setObject(i + 1, params[i]);
			}
			int count = s.executeUpdate();
			try (ResultSet keys = s.getGeneratedKeys()) {
				return keys.next() ? keys.getLong(1) : count;
			}
		}
	}

	/** The first column of the first row, or null. */
	public static Object value(String sql, Object... params) throws Exception {
		try (Connection c = RelationalAPI.getInstance().getConnection(); PreparedStatement s = c.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				s.setObject(i + 1, params[i]);
			}
			ResultSet rs = s.executeQuery();
			return rs.next() ? rs.getObject(1) : null;
		}
	}

	/** A new account with one site; returns {account, site}. */
	public static long[] account(String name) throws Exception {
		long account = sql("INSERT INTO SDOrganization (NAME) VALUES (?)", unique(name));
		sql("INSERT INTO AccountDefinition (ORG_ID, ORG_NAME) SELECT ORG_ID, NAME FROM SDOrganization WHERE ORG_ID = ?", account);
		long site = sql("INSERT INTO SDOrganization (NAME) VALUES (?)", unique(name + " site"));
		sql("INSERT INTO SiteDefinition (SITEID) VALUES (?)", site);
		sql("INSERT INTO AccountSiteMapping (ACCOUNTID, SITEID) VALUES (?, ?)", account, site);
		return new long[] {account, site};
	}

	/** A new topic with one solution; returns {topic, solution}. */
	public static long[] topicWithSolution(String name) throws Exception {
		long topic = sql("INSERT INTO SolutionTopic (TOPICNAME) VALUES (?)", unique(name));
		return new long[] {topic, sql("INSERT INTO Solution (TITLE, TOPICID) VALUES (?, ?)", unique(name), topic)};
	}

	/** A new user serving the site (technician) or of the account (requester), with the roles. */
	public static long user(String login, String type, Long siteOrAccount, String... roles) throws Exception {
		long user = sql("INSERT INTO AaaUser (FIRST_NAME) VALUES (?)", login);
		sql("INSERT INTO AaaLogin (USER_ID, NAME) VALUES (?, ?)", user, login);
		sql("INSERT INTO SDUser (USERID, USERTYPE, EMAILID) VALUES (?, ?, ?)", user, type, login + "@kb.example");
		if (siteOrAccount != null) {
			sql("Technician".equals(type) ? "INSERT INTO UserSiteMapping (USERID, SITEID) VALUES (?, ?)"
					: "INSERT INTO RequesterAccountMapping (USERID, ACCOUNTID) VALUES (?, ?)", user, siteOrAccount);
		}
		for (String role : roles) {
			sql("INSERT INTO AaaUserRole (USER_ID, ROLE_ID) SELECT ?, ROLE_ID FROM AaaRole WHERE NAME = ?", user, role);
		}
		return user;
	}
}

/*
 * Checks how request templates are scoped to accounts through the v3 API. The template helper
 * creates either an all-accounts template or one tied to the given account ids. The tests cover
 * several cases: editing a template to all accounts drops its account rows, and lists hold only
 * templates of the caller's accounts or of the account filtered on. Reads and the account choice
 * outside a template's accounts return 403, and a request accepts only a template of its own
 * account.
 */
package com.adventnet.mspdesk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.APITestBase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class MSPTemplateUtilTest extends APITestBase {
	/** A template of all accounts (no account ids) or of the accounts. */
	private static long template(String name, long... accounts) throws Exception {
		// all_accounts is true exactly when no ids are passed, and then associated_accounts is an
		// empty array. For example, template("x", 2) sends [{"id":2}] with all_accounts false and
		// returns the id that add reports.
		JSONArray ids = new JSONArray();
		for (long account : accounts) {
			ids.put(new JSONObject().put("id", account));
		}
		return add("/request_templates", "request_template", new JSONObject().put("name", name).put("all_accounts", accounts.length == 0).put("associated_accounts", ids));
	}

	/**
	 * Returns the list as JSON text for the given user, so the tests check template names by
	 * substring.
	 */
	private static String names(String user) throws Exception {
		return json(api("GET", "/request_templates", null, user)).getJSONArray("request_templates").toString();
	}

	@Test
	public void addMapsAccountsAndEditToAllAccountsDropsThem() throws Exception {
		long id = template("Tpl edit", 2);
		JSONObject edited = json(api("PUT", "/request_templates/" + id, new JSONObject().put("request_template", new JSONObject().put("all_accounts", true)), "administrator"));
		assertTrue(edited.getJSONObject("request_template").getBoolean("all_accounts"));
		// After the switch to all accounts, no RequestTemplateAccountMapping row remains for the
		// template, so the lookup yields null.
		assertNull(DBUtilities.getInstance().getResultObject("RequestTemplateAccountMapping",
				new Criteria(Column.getColumn("RequestTemplateAccountMapping", "TEMPLATEID"), id, QueryConstants.EQUAL), "ACCOUNTID"));
	}

	@Test
	public void listsHoldTemplatesOfTheUsersAccountsAndHideThoseOfNone() throws Exception {
		template("Tpl all");
		template("Tpl sample", 2);
		template("Tpl msp", 1);
		// Sent without all_accounts or associated_accounts, this template belongs to no account,
		// and even the administrator's list leaves it out.
		add("/request_templates", "request_template", new JSONObject().put("name", "Tpl none"));
		// The technician sees the all-accounts template and account 2's template, but not account
		// 1's template.
		String tech = names("tech");
		assertTrue(tech.contains("Tpl all") && tech.contains("Tpl sample"));
		assertFalse(tech.contains("Tpl msp") || tech.contains("Tpl none"));
		String admin = names("administrator");
		assertTrue(admin.contains("Tpl msp") && admin.contains("Tpl sample"));
		assertFalse(admin.contains("Tpl none"));
	}

	@Test
	public void theListOfAnAccountHoldsItsAndAllAccountsTemplates() throws Exception {
		template("Tpl list all");
		template("Tpl list northwind", 7000);
		template("Tpl list sample", 2);
		// list_info.account_id narrows the list to account 7000's templates plus the all-accounts
		// ones, dropping account 2's template.
		JSONObject input = new JSONObject().put("list_info", new JSONObject().put("account_id", 7000));
		String names = json(api("GET", "/request_templates", input, "administrator")).getJSONArray("request_templates").toString();
		assertTrue(names, names.contains("Tpl list all") && names.contains("Tpl list northwind") && !names.contains("Tpl list sample"));
	}

	@Test
	public void readsAndAccountChoiceAreRefusedOutsideTheTemplatesAccounts() throws Exception {
		long sample = template("Tpl read sample", 2);
		long msp = template("Tpl read msp", 1);
		// The requester may read account 2's template, but reading account 1's template is
		// refused.
		assertEquals(200, api("GET", "/request_templates/" + sample, null, "requester").statusCode());
		assertEquals(403, api("GET", "/request_templates/" + msp, null, "requester").statusCode());
		assertEquals(403, api("GET", "/request_templates/" + msp, null, "tech").statusCode());
		assertEquals(403, api("GET", "/request_templates/accounts/" + msp, null, "tech").statusCode());
		// For the administrator, the choice for account 1's template lists account 1 as associated
		// and Sample Account among those available, and checkall is false because it is not an
		// all-accounts template.
		JSONObject choice = json(api("GET", "/request_templates/accounts/" + msp, null, "administrator")).getJSONObject("accounts");
		assertEquals(1, choice.getJSONArray("associated_accounts").getJSONObject(0).getLong("id"));
		assertTrue(choice.getJSONArray("available_accounts").toString().contains("Sample Account"));
		assertFalse(choice.getBoolean("checkall"));
	}

	@Test
	public void requestTakesOnlyATemplateOfItsAccount() throws Exception {
		long sample = template("Tpl request sample", 2);
		template("Tpl request msp", 1);
		JSONObject request = new JSONObject().put("subject", "Templated").put("account", new JSONObject().put("id", 2));
		request.put("template", new JSONObject().put("name", "Tpl request msp"));
		// A template of account 1 on a request of account 2 is rejected with 400.
		assertEquals(400, api("POST", "/requests", new JSONObject().put("request", request), "administrator").statusCode());
		// The name is matched without regard to case: "tpl request SAMPLE" resolves to the
		// template saved as "Tpl request sample".
		request.put("template", new JSONObject().put("name", "tpl request SAMPLE"));
		JSONObject added = json(api("POST", "/requests", new JSONObject().put("request", request), "administrator"));
		assertEquals(sample, added.getJSONObject("request").getJSONObject("template").getLong("id"));
	}
}

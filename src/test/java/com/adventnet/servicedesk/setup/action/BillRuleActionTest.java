/*
 * Checks BillRules.do. It adds a rule with a criterion, opens it for edit, copies it, and refuses
 * a blank name and a non-admin user. It then deletes a batch in which a rule in use is only
 * flagged. ruleValue() reads one column of the BillRule row with the given name straight from the
 * database, or null when no such row exists.
 */
package com.adventnet.servicedesk.setup.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.servicedesk.TestRows;
import com.calvodex.servicedesk.WebTestBase;

import org.junit.Test;

public class BillRuleActionTest extends WebTestBase {
	private static Object ruleValue(String name, String column) throws Exception {
		return DBUtilities.getInstance().getResultObject("BillRule", new Criteria(Column.getColumn("BillRule", "BILLRULENAME"), name, QueryConstants.EQUAL), column);
	}

	@Test
	public void ruleIsSavedOpenedAndCopied() throws Exception {
		// The trailing empty criteriaField is expected to be dropped, leaving a single criterion,
		// as the edit page shows below.
		String saved = post("/BillRules.do", "billRuleName=BR+Rule&criteriaField=Status&criteriaValue=Open&rate=25&criteriaField=&saveButton=Save", "administrator").body();
		assertTrue(saved, saved.contains("The bill rule has been added.") && saved.contains("BR Rule"));
		Object id = ruleValue("BR Rule", "BILLRULEID");
		// The edit page embeds the criteria as a JSON array of field, value and rate triples.
		assertTrue(get("/BillRules.do?mode=edit&BillRuleId=" + id, "administrator").body().contains("[[\"Status\",\"Open\",25]]"));

		assertTrue(post("/BillRules.do", "copyBillRules=copyBillRules&checkbox=" + id + "&copyToBillRuleName=BR+Copy", "administrator").body()
				.contains("The bill rule has been copied."));
		Object copy = ruleValue("BR Copy", "BILLRULEID");
		// The copy carries the criterion's rate, read back as the double 25.0.
		assertEquals(25.0, DBUtilities.getInstance().getResultObject("BillRuleCriteria", new Criteria(Column.getColumn("BillRuleCriteria", "BILLRULEID"), copy, QueryConstants.EQUAL), "RATE"));

		// A name made only of a space counts as blank, so the rule is not added.
		assertTrue(post("/BillRules.do", "billRuleName=+&saveButton=Save", "administrator").body().contains("The bill rule could not be added."));
		assertEquals(403, get("/BillRules.do?mode=add", "tech").statusCode());
	}

	@Test
	public void ruleInUseIsMarkedDeletedOthersAreDeleted() throws Exception {
		// 6000 is expected to be the seeded "Standard Rate" rule, which contracts use, as the
		// assertions below check.
		Object used = 6000L;
		Object unused = TestRows.add("BillRule", "BILLRULENAME", "BR Unused").get("BILLRULEID");
		String body = post("/BillRules.do", "deleteBillRules=deleteBillRules&checkbox=" + used + "&checkbox=" + unused + "&checkbox=x", "administrator").body();
		// The three ids split three ways: "x" cannot be deleted, the unused rule is removed and
		// the used rule is only marked deleted.
		assertTrue(body, body.contains("could not be deleted: [x]<br>Deleted: [" + unused + "]<br>Marked as deleted (in use by contracts): [" + used + "]"));
		assertEquals(true, ruleValue("Standard Rate", "ISDELETED"));
		assertNull(ruleValue("BR Unused", "BILLRULEID"));
		// The marked rule's name must not appear in the returned page.
		assertFalse(body.contains("Standard Rate"));
	}
}

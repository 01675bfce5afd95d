/*
 * Checks the account attachment endpoints under account 2 through the API helpers of APITestBase.
 * The first test adds two attachments and posts a save naming only one. It then reads the stored
 * visibility flags and compares what a technician and a requester see in the list. The second test
 * deletes an attachment and expects it gone from the list, with a second delete of the same id
 * answering 404. names() collects the names a given user sees, and visibility() reads
 * VISIBILITY_STATUS straight from the Attachment table, so it returns null once the row is
 * removed.
 */
package com.adventnet.servicedesk.kbase.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.calvodex.sdpod.v3api.APITestBase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class MSPAttachmentUtilTest extends APITestBase {
	private static final String ATTACHMENTS = "/accounts/2/attachments";

	private static List<String> names(String user) throws Exception {
		List<String> names = new ArrayList<String>();
		// Each element of the "attachments" array is cast to JSONObject, so an element of another
		// type fails the test with a ClassCastException.
		for (Object attachment : json(api("GET", ATTACHMENTS, null, user)).getJSONArray("attachments")) {
			names.add(((JSONObject) attachment).getString("name"));
		}
		return names;
	}

	private static Object visibility(long id) throws Exception {
		return DBUtilities.getInstance().getResultObject("Attachment",
				new Criteria(Column.getColumn("Attachment", "ATTACHMENTID"), id, QueryConstants.EQUAL), "VISIBILITY_STATUS");
	}

	@Test
	public void savingTheSetHidesAndDeletesAndHiddenOnesNeedTheAccountsRole() throws Exception {
		long kept = add(ATTACHMENTS, "attachment", new JSONObject().put("name", "contract.pdf"));
		long dropped = add(ATTACHMENTS, "attachment", new JSONObject().put("name", "old.pdf"));
		assertEquals(true, visibility(kept));
		// The save names only kept, with visibility false, so kept is expected to become hidden
		// while dropped, left out of the set, loses its row (null at the next assertions).
		assertEquals(200, send("POST", "/api/v3" + ATTACHMENTS + "/save", "attId=" + kept + "&visibility_status=false", "administrator").statusCode());
		assertEquals(false, visibility(kept));
		assertEquals(null, visibility(dropped));
		// The hidden attachment stays listed for the technician but not for the requester.
		assertTrue(names("tech").contains("contract.pdf"));
		assertFalse(names("requester").contains("contract.pdf"));
	}

	@Test
	public void aDeletedAttachmentLeavesTheAccountsList() throws Exception {
		long id = add(ATTACHMENTS, "attachment", new JSONObject().put("name", "deleted.txt"));
		assertTrue(names("administrator").contains("deleted.txt"));
		assertEquals(200, api("DELETE", ATTACHMENTS + "/" + id, null, "administrator").statusCode());
		assertFalse(names("administrator").contains("deleted.txt"));
		assertEquals(404, api("DELETE", ATTACHMENTS + "/" + id, null, "administrator").statusCode());
	}
}

/*
 * Checks that a v3 request update refuses a site of another account. The test builds a new account
 * from an SDOrganization row and an AccountDefinition row in one DataObject and creates a site
 * under it. It adds a request on account 2, and moving that request to the new site must return
 * 400 with a "site" field message and leave the site unset. Moving it to site 3 must succeed.
 */
package com.adventnet.mspdesk.validator;

import static org.junit.Assert.assertEquals;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.APITestBase;

import java.net.http.HttpResponse;

import org.json.JSONObject;
import org.junit.Test;

public class MSPV3DataBaseModelValidatorTest extends APITestBase {

	/**
	 * Sends a PUT as administrator that sets only the site id, and returns the raw response so
	 * callers can check its status and body.
	 */
	private static HttpResponse<String> moveToSite(long request, long site) throws Exception {
		return api("PUT", "/requests/" + request, new JSONObject().put("request", new JSONObject().put("site", new JSONObject().put("id", site))), "administrator");
	}

	@Test
	public void aSiteOfAnotherAccountIsRefusedOnUpdate() throws Exception {
		DataObject account = ResourcesUtil.getInstance().constructDataObject();
		Row organization = new Row("SDOrganization");
		organization.set("NAME", "Validated Account");
		Row definition = new Row("AccountDefinition");
		// ORG_ID is copied from the organization row before both rows are added, which links the
		// definition to the organization in the same DataObject.
		definition.set("ORG_ID", organization.get("ORG_ID"));
		definition.set("ORG_NAME", "Validated Account");
		account.addRow(organization);
		account.addRow(definition);
		ResourcesUtil.getInstance().add(account);
		long otherSite = AccountUtil.getInstance().getOrCreateSite("Validated Site", "Validated Account");
		long request = add("/requests", "request", new JSONObject().put("subject", "Validated request").put("account", new JSONObject().put("id", 2)));

		HttpResponse<String> refused = moveToSite(request, otherSite);
		assertEquals(400, refused.statusCode());
		JSONObject message = json(refused).getJSONObject("response_status").getJSONArray("messages").getJSONObject(0);
		assertEquals("site", message.getString("field"));
		assertEquals("The site belongs to another account.", message.getString("message"));
		// The refused update must not change anything, so the request still has a null site.
		assertEquals(JSONObject.NULL, json(api("GET", "/requests/" + request, null, "administrator")).getJSONObject("request").get("site"));

		// Site 3 is accepted on the same account-2 request, so the refusal above depends on which
		// account the site belongs to.
		HttpResponse<String> accepted = moveToSite(request, 3);
		assertEquals(200, accepted.statusCode());
		assertEquals(3, json(accepted).getJSONObject("request").getJSONObject("site").getLong("id"));
	}
}

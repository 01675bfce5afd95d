/*
 * Tests the theme and vendor utilities through their singletons on the running application.
 * Account 2's theme is written to a CSS file named after the theme and account. What reads back
 * depends on the account set in the thread-local context, which the @After method clears so it
 * does not carry into later tests on that thread. A vendor name that differs only in case is
 * refused with error code 1001.
 */
package com.calvodex.servicedesk.setup.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.server.utils.ServerStartup;
import com.adventnet.servicedesk.setup.form.VendorDefForm;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.calvodex.servicedesk.WebTestBase;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

/** The theme and vendor utilities, reached through their base classes. */
public class MSPCSSUtilTest extends WebTestBase {

	private static void onAccount(String accountId) {
		HashMap context = new HashMap();
		context.put("1", accountId);
		MSPThreadLocal.set(context);
	}

	@After
	public void leaveAccount() {
		MSPThreadLocal.set(null);
	}

	@Test
	public void anAccountsThemeIsKeptAndShownForThatAccountOnly() throws Exception {
		MSPCSSUtil util = (MSPCSSUtil) CSSUtil.getInstance();
		JSONObject result = new JSONObject(util.applyCustomizedCssSettings(new JSONObject().put("theme_name", "Blue").put("header", "#123"), "2"));
		assertTrue(result.getBoolean("success"));
		assertEquals("blue__2.css", result.getString("css"));
		assertTrue(new File(ServerStartup.getSetting("custom.dir", "data/custom"), "css/blue__2.css").isFile());
		// A second save for the same account replaces the header, so #456, not #123, is read back.
		util.applyCustomizedCssSettings(new JSONObject().put("theme_name", "Blue").put("header", "#456"), "2");

		onAccount("2");
		assertEquals("#456", util.getUICustomization("theme_settings").getString("header"));
		onAccount("1");
		assertEquals(0, util.getUICustomization("theme_settings").length());
	}

	@Test
	public void aVendorNameIsTakenOnlyOnce() throws Exception {
		VendorDefForm form = new VendorDefForm();
		form.setOrganizationName("Acme Tools");
		assertTrue(VendorUtil.getInstance().addVendorInfo(form).containsTable("VendorDefinition"));
		// This differs from the first name only in case, yet it still counts as taken.
		form.setOrganizationName("ACME tools");
		try {
			VendorUtil.getInstance().addVendorInfo(form);
			fail("a second vendor of the same name was added");
		} catch (DataAccessException e) {
			assertEquals(1001, e.getErrorCode());
		}
	}
}

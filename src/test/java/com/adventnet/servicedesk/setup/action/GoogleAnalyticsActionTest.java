/*
 * Checks GoogleAnalytics.do: the settings page renders, and both JSON actions report the
 * GoogleAnalytics row's enabled flag and script code. With no row they fall back to disabled with
 * an empty script. The row added for the test is removed in the finally block by its ISENABLED
 * value, so a failed assertion does not leave it behind for later tests.
 */
package com.adventnet.servicedesk.setup.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.WebTestBase;

import java.net.http.HttpResponse;

import org.json.JSONObject;
import org.junit.Test;

public class GoogleAnalyticsActionTest extends WebTestBase {

	@Test
	public void settingsPageIsShown() throws Exception {
		HttpResponse<String> response = get("/GoogleAnalytics.do", "administrator");
		assertEquals(200, response.statusCode());
		assertTrue(response.body(), response.body().contains("Admin: Google Analytics"));
	}

	@Test
	public void detailsAreReadFromTheTableAndDefaultToDisabled() throws Exception {
		JSONObject none = new JSONObject(get("/GoogleAnalytics.do?action=get_ga_details", "administrator").body());
		assertEquals(false, none.getBoolean("is_enabled"));
		assertEquals("", none.getString("script_code"));

		DataObject settings = ResourcesUtil.getInstance().constructDataObject();
		Row row = new Row("GoogleAnalytics");
		row.set("ISENABLED", true);
		row.set("SCRIPT_CODE", "gtag('config', 'G-TEST');");
		settings.addRow(row);
		ResourcesUtil.getInstance().add(settings);
		try {
			// Both action names must give the same answer from the same row.
			for (String action : new String[] {"get_ga_details", "get_ga_details_ESMDir"}) {
				HttpResponse<String> response = get("/GoogleAnalytics.do?action=" + action, "administrator");
				// The reply is JSON but is served with a text/plain content type.
				assertTrue(response.headers().firstValue("Content-Type").get().startsWith("text/plain"));
				JSONObject json = new JSONObject(response.body());
				assertEquals(true, json.getBoolean("is_enabled"));
				assertEquals("gtag('config', 'G-TEST');", json.getString("script_code"));
			}
		} finally {
			ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("GoogleAnalytics", "ISENABLED"), true, QueryConstants.EQUAL));
		}
	}
}

/*
 * Checks over HTTP that the CI history page shows the add operation of a new workstation and links
 * back with forwardTo to the tab of each CI's type, or to the MSP requester tab when msp and tab
 * are given.
 */
package com.adventnet.servicedesk.cmdb.action;

import static com.calvodex.servicedesk.CMDBTestData.*;
import static org.junit.Assert.*;

import com.calvodex.servicedesk.WebTestBase;

import org.junit.Test;

public class MSPViewCIHistoryDetailsActionTest extends WebTestBase {

	@Test
	public void historyListsTheOperationsOnTheTabOfTheCIsType() throws Exception {
		post("/AddCI.do", "mode=save&ciTypeId=6&ciName=History+WS", "administrator");
		// The new CI's id is read back from the CI table by its name.
		String page = get("/ViewCIHistory.do?ciId=" + value("CI", "CIID", "CINAME", "History WS"), "administrator").body();
		assertTrue(page, page.contains("Added the CI History WS") && page.contains("forwardTo=workstation"));
		assertTrue(get("/ViewCIHistory.do?ciId=1", "administrator").body().contains("forwardTo=orgdetails task=orgdetails"));
		assertTrue(get("/ViewCIHistory.do?ciId=2", "administrator").body().contains("forwardTo=account task=account"));
		assertTrue(get("/ViewCIHistory.do?ciId=5&msp=true&tab=Admin", "administrator").body().contains("forwardTo=msprequester"));
	}
}

/*
 * Runs the scheduled user-site task and checks that a technician associated with an account is
 * mapped to that account's sites. The technician has no department and gets the SDAccountAdmin
 * role plus an account mapping to 7000. After the run its only site must be 7001, the
 * UPDATE_USER_SITE migration flag must read "true", and no error entry naming an empty technician
 * list may have been logged.
 */
package com.adventnet.mspdesk.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.taskengine.Scheduler;
import com.calvodex.servicedesk.TestRows;
import com.calvodex.servicedesk.WebTestBase;

import org.junit.Test;

public class UpdateUserSiteTaskTest extends WebTestBase {

	@Test
	public void accountTechniciansServeTheirAccountsSites() throws Exception {
		// SDAccountAdmin implies ViewAssociatedAccountData; the technician is associated with the second account.
		TestRows.user(7200, "Technician", "account.admin@msp.example", null);
		// The role id is looked up by role name, so the insert does not depend on a fixed ROLE_ID.
		TestRows.sql("INSERT INTO AaaUserRole (USER_ID, ROLE_ID) SELECT 7200, ROLE_ID FROM AaaRole WHERE NAME = 'SDAccountAdmin'",
				"INSERT INTO AccountTechnicianMapping (ACCOUNTID, TECHNICIANID) VALUES (7000, 7200)");
		Scheduler.getInstance().executeNow("UpdateUserSiteSchedule");
		// Comparing the vector's text with "[7001]" requires exactly one mapped site and no
		// others.
		assertEquals("[7001]", DBUtilities.getInstance().getResultVector("UserSiteMapping",
				new Criteria(Column.getColumn("UserSiteMapping", "USERID"), 7200L, QueryConstants.EQUAL), "SITEID").toString());
		assertEquals("true", GlobalConfigUtil.getInstance().getGlobalConfigValue("UPDATE_USER_SITE", "MIGRATION"));
		assertFalse(DBUtilities.getInstance().getResultVector("ErrorLog",
				new Criteria(Column.getColumn("ErrorLog", "MODULE"), "UpdateUserSiteTask", QueryConstants.EQUAL), "MESSAGE").contains("Error updating user site mapping for following techs :[]"));
	}
}

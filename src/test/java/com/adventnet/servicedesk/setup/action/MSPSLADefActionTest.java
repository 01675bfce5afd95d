/*
 * Tests that the SLA form offers service plans and demands one. Each added or updated SLA is
 * checked through its SLAID and its rows in the service plan mapping table. The SLA list is
 * checked when filtered by plan id. The steps run in order on one SLA: a refused add, an add with
 * plan 6000, then an update to plan 6001.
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
import com.calvodex.servicedesk.WebTestBase;

import java.util.Arrays;

import org.junit.Test;

public class MSPSLADefActionTest extends WebTestBase {
	/**
	 * Finds the SLAID by name; the test expects null when no SLA of that name was saved.
	 */
	private static Object slaId(String name) throws Exception {
		return DBUtilities.getInstance().getResultObject("SLADefinition", new Criteria(Column.getColumn("SLADefinition", "SLANAME"), name, QueryConstants.EQUAL), "SLAID");
	}

	/**
	 * Returns the SERVICEPLANID values mapped to the SLA, which the test compares with a list.
	 */
	private static Object plans(Object slaId) throws Exception {
		return DBUtilities.getInstance().getResultVector("SLAServicePlanMapping", new Criteria(Column.getColumn("SLAServicePlanMapping", "SLAID"), slaId, QueryConstants.EQUAL), "SERVICEPLANID");
	}

	@Test
	public void servicePlansAreOfferedAndMandatory() throws Exception {
		assertTrue(get("/SLADef.do", "administrator").body().contains(">Fixed Monthly<"));
		// An add without servicePlanList is refused with a message and saves nothing.
		assertTrue(post("/SLADef.do", "slaName=SLA+Plain&addButton=Add", "administrator").body().contains("ServicePlan is mandatory"));
		assertNull(slaId("SLA Plain"));

		assertTrue(post("/SLADef.do", "slaName=SLA+Fast&resolutionTime=240&servicePlanList=6000&addButton=Add", "administrator").body()
				.contains("The SLA has been added."));
		Object sla = slaId("SLA Fast");
		assertEquals(Arrays.asList(6000L), plans(sla));
		// The edit page marks the mapped plan as selected.
		assertTrue(get("/SLADef.do?slaID=" + sla, "administrator").body().contains("value=\"6000\" selected"));

		// The update sends only plan 6001, and the mapping afterwards holds 6001 alone, not 6000
		// as well.
		post("/SLADef.do", "slaID=" + sla + "&slaName=SLA+Fast&servicePlanList=6001&updateButton=Update", "administrator");
		assertEquals(Arrays.asList(6001L), plans(sla));
		// The list filtered by plan 6001 shows the SLA with its plan name; the filter by 6000 no
		// longer shows it.
		String list = get("/SLAList.do?servicePlanId=6001", "administrator").body();
		assertTrue(list, list.contains("SLA Fast") && list.contains("Hourly Support"));
		assertFalse(get("/SLAList.do?servicePlanId=6000", "administrator").body().contains("SLA Fast"));
	}
}

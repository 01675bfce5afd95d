package com.adventnet.servicedesk.setup.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.TestRows;
import com.calvodex.servicedesk.WebTestBase;

import java.util.Arrays;

import org.junit.Test;

public class MSPSLADefActionTest extends WebTestBase {
	private static Object slaId(String name) throws Exception {
		return DBUtilities.getInstance().getResultObject("SLADefinition", new Criteria(Column.getColumn("SLADefinition", "SLANAME"), name, 0), "SLAID");
	}

	private static Object plans(Object slaId) throws Exception {
		return DBUtilities.getInstance().getResultVector("SLAServicePlanMapping", new Criteria(Column.getColumn("SLAServicePlanMapping", "SLAID"), slaId, 0), "SERVICEPLANID");
	}

	@Test
	public void servicePlansAreMandatoryWhenSLAByServicePlanIsOn() throws Exception {
		Object gold = TestRows.add("ServicePlan", "SERVICEPLANNAME", "SLA6 Gold", "PLANTYPE", "Fixed Charge").get("SERVICEPLANID");
		Object silver = TestRows.add("ServicePlan", "SERVICEPLANNAME", "SLA6 Silver", "PLANTYPE", "Charge Per Hour").get("SERVICEPLANID");
		ServiceDeskUtil.addOrUpdateGlobalConfig("MSPSettings", "SLA_BY_SERVICEPLAN", "true");
		try {
			assertTrue(post("/SLADef.do", "slaName=SLA6+Plain&addButton=Add", "administrator").body().contains("ServicePlan is mandatory"));
			assertNull(slaId("SLA6 Plain"));

			assertTrue(post("/SLADef.do", "slaName=SLA6+Fast&resolutionTime=240&servicePlanList=" + gold + "&addButton=Add", "administrator").body()
					.contains("The SLA has been added."));
			Object sla = slaId("SLA6 Fast");
			assertEquals(Arrays.asList(gold), plans(sla));
			assertTrue(get("/SLADef.do?slaID=" + sla, "administrator").body().contains("value=\"" + gold + "\" selected"));

			post("/SLADef.do", "slaID=" + sla + "&slaName=SLA6+Fast&servicePlanList=" + silver + "&updateButton=Update", "administrator");
			assertEquals(Arrays.asList(silver), plans(sla));
		} finally {
			ServiceDeskUtil.addOrUpdateGlobalConfig("MSPSettings", "SLA_BY_SERVICEPLAN", "false");
		}
		String list = get("/SLAList.do?servicePlanId=" + silver, "administrator").body();
		assertTrue(list, list.contains("SLA6 Fast") && list.contains("SLA6 Silver"));
		assertFalse(get("/SLAList.do?servicePlanId=" + gold, "administrator").body().contains("SLA6 Fast"));
	}
}

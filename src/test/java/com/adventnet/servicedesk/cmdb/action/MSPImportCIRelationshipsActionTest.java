/*
 * Checks the CSV import of CI relationships across accounts. Two accounts each have a CI named
 * "Rel DB", and a row marked RelA must link RelA's app to RelA's DB. A row pointing at a CI found
 * only under RelB must be refused with a row-2 message. An import without an Account column must
 * still link two CIs of one account.
 */
package com.adventnet.servicedesk.cmdb.action;

import static com.calvodex.servicedesk.CMDBTestData.*;
import static org.junit.Assert.*;

import com.calvodex.servicedesk.WebTestBase;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class MSPImportCIRelationshipsActionTest extends WebTestBase {

	@Test
	public void rowsRelateCIsOfTheirAccountOnly() throws Exception {
		long[] a = account("RelA");
		long[] b = account("RelB");
		long app = ci("Rel App", 6, a[1]);
		long db = ci("Rel DB", 6, a[1]);
		// The same name under RelB means the lookup must choose by account to pick the db of RelA.
		ci("Rel DB", 6, b[1]);
		ci("Rel Foreign", 6, b[1]);
		String csv = "CI Name,Relationship,Related CI,Account\nRel App,Depends on,Rel DB,RelA\nRel App,Depends on,Rel Foreign,RelA\n";
		String page = post("/ImportCIRelationships.do", "csvContent=" + URLEncoder.encode(csv, StandardCharsets.UTF_8), "administrator").body();
		assertTrue(page, page.contains("Imported: 1") && page.contains("Row 2: Cannot Add Relationship for other Account"));
		// The relationship stored for the app must point to RelA's DB and not to RelB's.
		assertEquals(db, value("CIRelationships", "CIID2", "CIID", app));
		long web = ci("Rel Web", 6, a[1]);
		// This CSV has no Account column, yet Rel Web must still be linked to Rel App.
		csv = "CI Name,Relationship,Related CI\nRel Web,Calls,Rel App\n";
		page = post("/ImportCIRelationships.do", "csvContent=" + URLEncoder.encode(csv, StandardCharsets.UTF_8), "administrator").body();
		assertEquals(page, app, value("CIRelationships", "CIID2", "CIID", web));
	}
}

package com.adventnet.mspdesk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calvodex.servicedesk.WebTestBase;

import java.util.List;
import java.util.Map;

import org.junit.Test;

public class AccountDeletionTableTest extends WebTestBase {

	@Test
	public void theLookupRunsAndAnswersTheAuthorizationErrorPage() throws Exception {
		long start = System.currentTimeMillis();
		assertEquals(403, get("/AccountDeletionTable.do", "administrator").statusCode());
		assertTrue(System.currentTimeMillis() - start < 5000);
	}

	@Test
	public void theTablesWhoseKeysDoNotCascadeAreFoundThroughTheCascadingOnes() throws Exception {
		// PortalAccounts and PortalUsers refer to CI and set null; CIRelationships cascades and is walked.
		Map tables = AccountDeletionTable.getDependentTableNames("ci");
		assertTrue(tables.toString(), tables.values().containsAll(List.of("PORTALACCOUNTS", "PORTALUSERS")) && !tables.containsValue("CI"));
		// CI refers to SiteDefinition, which cascades from SDOrganization.
		assertTrue(AccountDeletionTable.getDependentTableNames("SDOrganization").containsValue("CI"));
	}
}

package com.adventnet.mspdesk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calvodex.servicedesk.WebTestBase;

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
	public void theForeignKeyMetadataDescribesTheSchema() throws Exception {
		// CI declares foreign keys that do not cascade (CITYPEID, SITEID); SDOrganization declares none.
		Map tables = AccountDeletionTable.getDependentTableNames("ci");
		assertEquals(1, tables.size());
		assertTrue(tables.toString(), "CI".equalsIgnoreCase(tables.values().iterator().next().toString()));
		assertTrue(AccountDeletionTable.getDependentTableNames("SDOrganization").isEmpty());
	}
}

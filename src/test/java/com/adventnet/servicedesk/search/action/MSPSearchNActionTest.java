/*
 * Checks SearchN.do as the tech user. A request search must list the user's own matching request
 * and leave out one created in another account. A requester search with msp=true must render the
 * MSPUserListView table with the requester's account, while without msp a plain list item is
 * returned.
 */
package com.adventnet.servicedesk.search.action;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.calvodex.servicedesk.RequestFixtures;
import com.calvodex.servicedesk.WebTestBase;

import org.junit.Test;

public class MSPSearchNActionTest extends WebTestBase {

	@Test
	public void requestSearchFindsTheUsersRequests() throws Exception {
		Long own = RequestFixtures.request("Searchable scanner", 1);
		Long[] other = RequestFixtures.account("Search Account");
		Long foreign = RequestFixtures.request("Searchable fax", other[1], other[0], 1, null);
		// The search text carries surrounding spaces (encoded as +) and differs in case from the
		// subjects, so matching is expected to trim and ignore case.
		String found = get("/SearchN.do?selectName=Requests&searchText=+searchable+", "tech").body();
		assertTrue(found, found.contains(own + ": Searchable scanner"));
		assertFalse(found, found.contains(foreign + ":"));
	}

	@Test
	public void requesterSearchGoesToTheUserListViewWithMsp() throws Exception {
		RequestFixtures.requester("searchable.sam", 2L);
		String list = get("/SearchN.do?selectName=Requesters&searchText=searchable.s&msp=true", "tech").body();
		assertTrue(list, list.contains("id=\"MSPUserListView\""));
		assertTrue(list, list.contains("<td>searchable.sam</td><td>searchable.sam@example.test</td><td>Sample Account</td>"));
		assertFalse(list, list.contains("Rita"));
		String plain = get("/SearchN.do?selectName=Requesters&searchText=searchable.s", "tech").body();
		assertTrue(plain, plain.contains(": searchable.sam</li>"));
	}
}

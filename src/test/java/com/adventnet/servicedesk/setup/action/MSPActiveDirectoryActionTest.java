/*
 * Checks ActiveDirectory.do. The commands shown carry the computer, user and domain taken from the
 * query, with the password replaced by a placeholder. The page is refused with 403 while the
 * ActiveDirectory module flag is false.
 */
package com.adventnet.servicedesk.setup.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.WebTestBase;

import java.net.http.HttpResponse;

import org.junit.Test;

public class MSPActiveDirectoryActionTest extends WebTestBase {
	private static final String PAGE = "/ActiveDirectory.do?computerName=PC-07&domainName=CORP&loginName=admin&password=Top%20Secret";

	@Test
	public void commandsHideTheDomainPassword() throws Exception {
		String body = get(PAGE, "administrator").body();
		// "&lt" and "&gt" have no closing semicolon here and are matched literally.
		assertTrue(body, body.contains("cscript SetComputerPass.vbs /c PC-07 /u admin /p &ltDomain Password&gt /d CORP"));
		assertTrue(body, body.contains("cscript NewComputerAccount.vbs /c PC-07 /u admin /p &ltDomain Password&gt /d CORP"));
		assertFalse(body, body.contains("Top Secret"));
	}

	@Test
	public void pageIsRefusedWhileTheModuleIsOff() throws Exception {
		ServiceDeskUtil.addOrUpdateGlobalConfig("Modules", "ActiveDirectory", "false");
		try {
			HttpResponse<String> response = get(PAGE, "administrator");
			assertEquals(403, response.statusCode());
			assertFalse(response.body(), response.body().contains("cscript"));
		} finally {
			// The flag is set back in finally so later tests find the module on even if an
			// assertion fails.
			ServiceDeskUtil.addOrUpdateGlobalConfig("Modules", "ActiveDirectory", "true");
		}
	}
}

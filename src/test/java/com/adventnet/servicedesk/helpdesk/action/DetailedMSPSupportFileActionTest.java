/*
 * Tests the support-file download: a normal run answers 200, sets the isLogFileDownloaded cookie
 * and names a zip in the support folder holding the logs and ServerInfo.txt, while a home without
 * a logs folder gives 500 and leaves only ServerInfo.txt. Both tests undo the files they create.
 */
package com.adventnet.servicedesk.helpdesk.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.servicedesk.WebTestBase;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

import org.junit.Test;

public class DetailedMSPSupportFileActionTest extends WebTestBase {

	@Test
	public void supportFileHoldsTheBaseFilesAndTheServerLogs() throws Exception {
		File home = new File(SDDataManager.getInstance().getRootDir());
		File logs = new File(home, "logs");
		// mkdir returns false when logs already exists, so cleanup removes the folder only if this
		// test made it.
		boolean madeLogs = logs.mkdir();
		File log = new File(logs, "support-file-test.log");
		Files.writeString(log.toPath(), "server started");
		File support = new File(home, "support");
		// Decides whether the support folder and its ServerInfo.txt are removed afterwards.
		boolean hadSupport = support.exists();
		File zipFile = null;
		try {
			HttpResponse<String> response = get("/DetailedMSPSupportFile.do", "administrator");
			assertEquals(200, response.statusCode());
			assertTrue(response.headers().allValues("Set-Cookie").toString().contains("isLogFileDownloaded=yes"));
			// The zip name, such as SupportFile_12_34.zip, is taken from the response body.
			Matcher name = Pattern.compile("SupportFile_[0-9_]+\\.zip").matcher(response.body());
			assertTrue(response.body(), name.find());
			zipFile = new File(support, name.group());
			try (ZipFile zip = new ZipFile(zipFile)) {
				assertEquals("server started", new String(zip.getInputStream(zip.getEntry("logs/support-file-test.log")).readAllBytes()));
				assertTrue(new String(zip.getInputStream(zip.getEntry("support/ServerInfo.txt")).readAllBytes()).contains("Fix/debug JARs:"));
			}
		} finally {
			log.delete();
			if (madeLogs) {
				logs.delete();
			}
			if (zipFile != null) {
				zipFile.delete();
			}
			if (!hadSupport) {
				new File(support, "ServerInfo.txt").delete();
				support.delete();
			}
		}
	}

	@Test
	public void missingLogsFolderFailsWithoutLeavingAFile() throws Exception {
		File home = Files.createTempDirectory("home").toFile();
		// The test relies on the server reading server.home, so an empty temporary home has no
		// logs folder; finally clears it so later tests use the real home.
		System.setProperty("server.home", home.getPath());
		try {
			assertEquals(500, get("/DetailedMSPSupportFile.do", "administrator").statusCode());
			assertEquals("[ServerInfo.txt]", java.util.Arrays.toString(new File(home, "support").list()));
		} finally {
			System.clearProperty("server.home");
			new File(home, "support/ServerInfo.txt").delete();
			new File(home, "support").delete();
			home.delete();
		}
	}
}

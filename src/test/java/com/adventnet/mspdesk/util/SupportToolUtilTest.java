/*
 * Checks how the support tool reports JARs from the fixes folder and which of them share class
 * entries. Each test runs under a fresh temporary server.home with a logs folder. Before and after
 * each test the cached SupportToolUtil instance is dropped by reflection, so the next scan reads
 * the current home. fixJar writes zip files whose entries come from name and content pairs. One
 * test reads the support page and ServerInfo.txt, and the other builds instances directly through
 * the private constructor.
 */
package com.adventnet.mspdesk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calvodex.servicedesk.WebTestBase;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class SupportToolUtilTest extends WebTestBase {
	/**
	 * Temporary home of the current test, created in useNewHome and deleted with all its contents
	 * in removeHome.
	 */
	private File home;

	@Before
	public void useNewHome() throws Exception {
		home = Files.createTempDirectory("home").toFile();
		new File(home, "logs").mkdir();
		// The property is set before the cached instance is dropped, so the next scan looks at
		// this folder.
		System.setProperty("server.home", home.getPath());
		forgetScan();
	}

	@After
	public void removeHome() throws Exception {
		System.clearProperty("server.home");
		forgetScan();
		try (Stream<Path> files = Files.walk(home.toPath())) {
			// Reverse path order visits children before their parent folders, since File.delete
			// does not remove a folder that still has content.
			files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
		}
	}

	private static void forgetScan() throws Exception {
		// The static field supportToolUtil holds the cached instance; setting it to null drops any
		// scan made for an earlier home.
		Field instance = SupportToolUtil.class.getDeclaredField("supportToolUtil");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/** A fix JAR in the fixes folder with the entries given as name, content pairs. */
	private void fixJar(String name, String... entries) throws Exception {
		new File(home, "fixes").mkdir();
		try (ZipOutputStream jar = new ZipOutputStream(new FileOutputStream(new File(home, "fixes/" + name)))) {
			// entries must come in pairs, each entry name at an even index followed by its
			// content.
			for (int i = 0; i < entries.length; i += 2) {
				jar.putNextEntry(new ZipEntry(entries[i]));
				jar.write(entries[i + 1].getBytes());
			}
		}
	}

	@Test
	public void supportFileReportsFixJarsAndWarnsOfDuplicatedClasses() throws Exception {
		// Both JARs hold com/x/A.class, one with its manifest in manifest.txt and the other in
		// META-INF/MANIFEST.MF, so they count as sharing a class.
		fixJar("a.fjar", "manifest.txt", "Fix-Id: 101\nTime: 12:30\n", "com/x/A.class", "1");
		fixJar("b.fjar", "META-INF/MANIFEST.MF", "Fix-Id: 102\n", "com/x/A.class", "2");
		String page = get("/DetailedMSPSupportFile.do", "administrator").body();
		// The order of the two names is not fixed, so the pattern accepts either [a.fjar, b.fjar]
		// or [b.fjar, a.fjar]. Its unescaped dots match any character.
		String both = "\\[(a.fjar, b|b.fjar, a).fjar\\]";
		assertTrue(page, page.matches("(?s).*Improper JAR files are used: " + both + ". Kindly contact Support!.*"));
		String info = Files.readString(new File(home, "support/ServerInfo.txt").toPath());
		// Manifest lines become key=value pairs split at the first colon, for example "Time:
		// 12:30" becomes Time=12:30.
		assertTrue(info, info.contains("a.fjar : {Fix-Id=101, Time=12:30}\n"));
		assertTrue(info, info.contains("b.fjar : {Fix-Id=102}\n"));
		assertTrue(info, info.matches("(?s).*\nJARs with classes duplicated between each other : " + both + "\n"));
	}

	@Test
	public void onlySharedClassEntriesMakeJarsImproper() throws Exception {
		Constructor<SupportToolUtil> create = SupportToolUtil.class.getDeclaredConstructor();
		create.setAccessible(true);
		// With no fixes folder, getJARData is null and the details text says nothing is deployed.
		SupportToolUtil none = create.newInstance();
		assertNull(none.getJARData());
		assertEquals("There are no fix/debug jars deployed!\n", none.getJARDetailsAsString());

		fixJar("a.fjar", "manifest.txt", "Fix-Id: 101\n", "com/x/A.class", "1");
		// The class names differ, so the two JARs share no entry and neither is reported as
		// improper.
		fixJar("b.fjar", "manifest.txt", "Fix-Id: 102\n", "com/x/B.class", "2");
		SupportToolUtil distinct = create.newInstance();
		assertEquals(2, distinct.getJARData().size());
		assertFalse(distinct.areImproperJARsPresent());
		assertTrue(distinct.improperJARs.isEmpty());
	}
}

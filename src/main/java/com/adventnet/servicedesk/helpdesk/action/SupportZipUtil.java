package com.adventnet.servicedesk.helpdesk.action;

import com.adventnet.mspdesk.util.SupportToolUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Creates a support file: a zip, in the folder "support" of the server's home folder, of the files
 * that tell support about this server. getInstance hands out the MSP edition's detailed variant.
 */
public class SupportZipUtil {
	private static Logger logger = Logger.getLogger(SupportZipUtil.class.getName());

	/** The name of the support file last prepared. */
	protected static String fileName = null;

	public static SupportZipUtil getInstance() throws Exception {
		return DetailedMSPSupportZipUtil.getInstance();
	}

	/** A new support file name, unique to the millisecond. */
	public static String getFileName() {
		return "SupportFile_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS").format(new Date()) + ".zip";
	}

	/**
	 * Writes the support file of that name into the support folder. Files under the server's home
	 * folder keep their path below it in the zip, others go in by name.
	 */
	public static void createSupportZip(String fileName) throws Exception {
		File[] files = getInstance().getSupportZipFiles();
		File supportDir = getSupportDir();
		supportDir.mkdirs();
		String home = new File(SDDataManager.getInstance().getRootDir()).getCanonicalPath() + File.separator;
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(supportDir, fileName)))) {
			for (File file : files) {
				if (file == null) {
					continue;
				}
				String path = file.getCanonicalPath();
				String entryName = path.startsWith(home) ? path.substring(home.length()).replace(File.separatorChar, '/') : file.getName();
				zip.putNextEntry(new ZipEntry(entryName));
				Files.copy(file.toPath(), zip);
				zip.closeEntry();
			}
		}
		logger.log(Level.INFO, "Support file {0} created with {1} files", new Object[] {fileName, files.length});
	}

	/**
	 * The base support files: ServerInfo.txt, written into the support folder, with the Java and
	 * system versions, the server's home folder and the deployed fix/debug JARs.
	 */
	public File[] getSupportZipFiles() throws Exception {
		File supportDir = getSupportDir();
		supportDir.mkdirs();
		File info = new File(supportDir, "ServerInfo.txt");
		try (PrintWriter out = new PrintWriter(info, StandardCharsets.UTF_8.name())) {
			out.println("Created: " + new Date());
			out.println("Java: " + System.getProperty("java.version") + " " + System.getProperty("java.vendor"));
			out.println("OS: " + System.getProperty("os.name") + " " + System.getProperty("os.version") + " " + System.getProperty("os.arch"));
			out.println("Server home: " + new File(SDDataManager.getInstance().getRootDir()).getCanonicalPath());
			out.println("Fix/debug JARs:");
			out.print(SupportToolUtil.getInstance().getJARDetailsAsString());
		}
		return new File[] {info};
	}

	private static File getSupportDir() {
		return new File(SDDataManager.getInstance().getRootDir(), "support");
	}
}

/*
 * Starts and stops the server side as a servlet context listener. Settings come from
 * mspdesk.properties, loaded once when the class is first used, and system properties override
 * them through getSetting. contextInitialized attaches a rotating file log, opens the database,
 * builds it from the bundled scripts when the PUBLIC schema has no tables, and only then starts
 * the scheduler; contextDestroyed stops the scheduler.
 */
package com.adventnet.servicedesk.server.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.taskengine.Scheduler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.h2.tools.RunScript;

/**
 * Starts the server side: writes the server log into the logs folder of the server's home, reads
 * the settings, opens the database and, when it is empty, creates it from schema.sql,
 * catalogue.sql and seed.sql.
 */
public class ServerStartup implements ServletContextListener {
	private static final Logger LOGGER = Logger.getLogger(ServerStartup.class.getName());
	private static final Properties SETTINGS = new Properties();

	static {
		// Runs at class initialization, before any getSetting call; an unreadable file leaves the
		// class unusable with an IllegalStateException.
		try (InputStream in = ServerStartup.class.getResourceAsStream("/mspdesk.properties")) {
			SETTINGS.load(in);
		} catch (IOException e) {
			throw new IllegalStateException("Cannot read mspdesk.properties", e);
		}
	}

	/** The setting: the system property of that name, else the settings file's value, else the default. */
	public static String getSetting(String name, String defaultValue) {
		// A system property wins over the file, which wins over the default; e.g. -Ddb.user=admin
		// overrides db.user in the file.
		return System.getProperty(name, SETTINGS.getProperty(name, defaultValue));
	}

	public void contextInitialized(ServletContextEvent event) {
		File logs = new File(SDDataManager.getInstance().getRootDir(), "logs");
		try {
			logs.mkdirs();
			// The %g pattern gives two rotating files, serverout0.txt and serverout1.txt, of up to
			// 5,000,000 bytes each, appended to across restarts; loggers that pass records up to
			// the root logger write here.
			FileHandler handler = new FileHandler(new File(logs, "serverout%g.txt").getPath(), 5000000, 2, true);
			handler.setFormatter(new SimpleFormatter());
			Logger.getLogger("").addHandler(handler);
		} catch (IOException e) {
			// A log file failure only warns, and startup continues without the file.
			LOGGER.log(Level.WARNING, "Cannot write the server log under " + logs, e);
		}
		String url = getSetting("db.url", null);
		if (url == null) {
			// Without db.url, an embedded H2 file database named mspdesk under db.dir is used; the
			// default "data" is relative to the working directory.
			url = "jdbc:h2:file:" + new File(getSetting("db.dir", "data"), "mspdesk").getAbsolutePath();
		}
		RelationalAPI.initialize(url, getSetting("db.user", "sa"), getSetting("db.password", ""));
		try (Connection connection = RelationalAPI.getInstance().getConnection(); Statement statement = connection.createStatement();
				ResultSet tables = statement.executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'PUBLIC'")) {
			tables.next();
			// Only a schema with no tables at all is built, and a partly created one is left as it
			// is; the three scripts run in this fixed order on one connection.
			if (tables.getInt(1) == 0) {
				LOGGER.log(Level.INFO, "Creating the database {0}", url);
				runScript(connection, "/schema.sql");
				runScript(connection, "/catalogue.sql");
				runScript(connection, "/seed.sql");
			}
		} catch (Exception e) {
			throw new IllegalStateException("Cannot open the database " + url, e);
		}
		try {
			// The scheduler starts only after the database is ready, and a failure here fails the
			// context start.
			Scheduler.getInstance().start();
		} catch (Exception e) {
			throw new IllegalStateException("Cannot start the scheduler", e);
		}
	}

	private static void runScript(Connection connection, String resource) throws Exception {
		try (Reader script = new InputStreamReader(ServerStartup.class.getResourceAsStream(resource), StandardCharsets.UTF_8)) {
			RunScript.execute(connection, script);
		}
	}

	public void contextDestroyed(ServletContextEvent event) {
		Scheduler.getInstance().stop();
	}
}

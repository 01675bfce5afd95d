package com.calvodex.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.ServerStartup;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Theme personalization: a theme's colours become a CSS file of custom properties in the css folder
 * of the custom files (setting custom.dir), and are kept as JSON in GlobalPersonalize under the key
 * theme_settings.
 */
public class CSSUtil {
	private static final Logger LOGGER = Logger.getLogger(CSSUtil.class.getName());

	protected CSSUtil() {
	}

	/** The MSP edition's theme utility. */
	public static CSSUtil getInstance() {
		return MSPCSSUtil.getInstance();
	}

	/** The CSS file of the theme: its theme_name (default "custom") in lower case, letters and digits only. */
	protected String getUserCSSName(JSONObject colors) {
		return colors.optString("theme_name", "custom").toLowerCase().replaceAll("[^a-z0-9_]", "") + ".css";
	}

	/** Writes the theme's CSS file and stores the theme settings; answers {"success":true,"css":<file name>}. */
	public String applyCustomizedCssSettings(JSONObject colors) throws Exception {
		String cssName = getUserCSSName(colors);
		StringBuilder css = new StringBuilder(":root {\n");
		for (String key : new TreeSet<String>(colors.keySet())) {
			css.append("  --").append(key).append(": ").append(colors.get(key)).append(";\n");
		}
		File folder = new File(ServerStartup.getSetting("custom.dir", "data/custom"), "css");
		folder.mkdirs();
		Files.write(new File(folder, cssName).toPath(), css.append("}\n").toString().getBytes(StandardCharsets.UTF_8));
		DataObject settings = DataAccessUtil.getInstance().get("GlobalPersonalize",
				new Criteria(Column.getColumn("GlobalPersonalize", "KEY"), "theme_settings", QueryConstants.EQUAL));
		Row row = settings.getRow("GlobalPersonalize");
		if (row == null) {
			row = new Row("GlobalPersonalize");
			row.set("KEY", "theme_settings");
			row.set("CREATEDBY", ServiceDeskUtil.getInstance().getUserId());
			row.set("CREATEDTIME", System.currentTimeMillis());
			settings.addRow(row);
		} else {
			settings.updateRow(row);
		}
		row.set("DATA", colors.toString());
		row.set("MODIFIEDBY", ServiceDeskUtil.getInstance().getUserId());
		row.set("MODIFIEDTIME", System.currentTimeMillis());
		ResourcesUtil.getInstance().update(settings);
		return new JSONObject().put("success", true).put("css", cssName).toString();
	}

	/** The personalization stored under the key, or null when there is none. */
	public JSONObject getUICustomization(String key) {
		return readPersonalization(key);
	}

	private static JSONObject readPersonalization(String key) {
		try {
			Row row = DataAccessUtil.getInstance().get("GlobalPersonalize",
					new Criteria(Column.getColumn("GlobalPersonalize", "KEY"), key, QueryConstants.EQUAL)).getRow("GlobalPersonalize");
			return row == null ? null : new JSONObject((String) row.get("DATA"));
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Cannot read the personalization " + key, e);
			return null;
		}
	}

	/** Whether the theme settings let users customize their own theme. */
	public boolean getUserAllowedCustomizeTheme() {
		JSONObject settings = readPersonalization("theme_settings");
		return settings != null && settings.optBoolean("allow_user_customization", false);
	}
}

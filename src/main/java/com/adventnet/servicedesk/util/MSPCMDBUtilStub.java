package com.adventnet.servicedesk.util;

import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * Marks the MSP edition's CMDB utility, which CMDBUtil.getInstance() hands out.
 */
public interface MSPCMDBUtilStub {
	/** The site of an imported row, created in the row's (or the chosen) account when missing. */
	Long getSiteIdForImport(Vector rowData, String siteName, HttpServletRequest request) throws Exception;

	/** The CI columns ("CI_<table>_<column>") of an imported row whose values are keyed by lower-case label. */
	Map getAttributeDataMap(Properties values, Long ciTypeId) throws Exception;

	boolean isDateField(String attribute, String module);

	/** The date, read in one of the two formats (else yyyy-MM-dd), as yyyy-MM-dd. */
	String getFormattedDate(String format1, String format2, String date) throws Exception;

	/** Moves the users' CIs to the site of their new department (no site when it is null). */
	void updateCITablesSiteIdForUserDeptChange(Object[] userIds, String deptId) throws Exception;

	void unBlockRequesterList(String[] userIds) throws Exception;
}

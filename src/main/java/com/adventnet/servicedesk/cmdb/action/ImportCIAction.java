package com.adventnet.servicedesk.cmdb.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.util.MSPCMDBUtilStub;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The CSV import of CIs of a type (the built-in type the mapping's parameter names, else the
 * ciTypeId parameter), a wizard for administrators. No step shows the upload page; step=upload
 * reads the CSV (csvContent, first line the headers) and shows its columns; a POST with
 * step=import imports each row and lists the rows that failed.
 * A column headed with a field label of the type fills that field; the "Site" column (else the
 * chosen site, siteId) places the CI in a site, which is created in the row's account when
 * missing. Importing requesters also adds the user of each CI from the "Login Name", "E-Mail"
 * and "Department" columns; the user's CI then takes the department's site.
 */
public class ImportCIAction {

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
			return mapping.findForward("AuthError");
		}
		CMDBUtil util = CMDBUtil.getInstance();
		Long typeId = mapping.getParameter() != null ? util.getCITypeId(util.getEditedCIType(mapping.getParameter()))
				: Long.valueOf(request.getParameter("ciTypeId"));
		Long userId = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
		request.setAttribute("ciTypeName", CMDBUtil.getCITypeName(typeId));
		ServiceDeskUtil.getAsArrayList(AccountUtil.getInstance().getSitesForAllAccounts(userId, true), request, "siteList");
		ServiceDeskUtil.getAsArrayList(AccountUtil.getInstance().getAllAccounts(userId), request, "accountList");
		String step = request.getParameter("step");
		if (step == null) {
			return mapping.findForward("showImportPage");
		}
		ResourceBundle bundle = ResourcesUtil.getInstance().getResourceBundle(request);
		List<String[]> lines = readCSV(request.getParameter("csvContent"));
		if (lines.isEmpty()) {
			ServiceDeskUtil.addFailureMessage(request, bundle.getString("sdp.cmdb.import.empty"), true);
			return mapping.findForward("showImportPage");
		}
		request.setAttribute("csvHeaders", Arrays.asList(lines.get(0)));
		if (!"import".equals(step) || !"POST".equals(request.getMethod())) {
			return mapping.findForward("showMapping");
		}
		boolean requesters = typeId.equals(util.getCITypeId(util.getEditedCIType("Requester")));
		int imported = 0;
		List<String> failures = new ArrayList<String>();
		for (int i = 1; i < lines.size(); i++) {
			try {
				importRow(request, lines.get(0), lines.get(i), typeId, requesters);
				imported++;
			} catch (Exception e) {
				failures.add(i + ": " + e.getMessage());
			}
		}
		request.setAttribute("importedCount", imported);
		request.setAttribute("failedRows", failures);
		return mapping.findForward("importResult");
	}

	private void importRow(HttpServletRequest request, String[] headers, String[] line, Long typeId, boolean requester) throws Exception {
		MSPCMDBUtilStub util = (MSPCMDBUtilStub) CMDBUtil.getInstance();
		Vector rowData = new Vector();
		Properties values = new Properties();
		for (int j = 0; j < headers.length; j++) {
			String value = j < line.length ? line[j].trim() : "";
			rowData.add(value);
			values.setProperty(headers[j].trim().toLowerCase(), value);
		}
		String siteName = values.getProperty(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.requests.common.site").toLowerCase(), "");
		String chosenSite = request.getParameter("siteId");
		if (siteName.isEmpty() && chosenSite != null && chosenSite.matches("\\d+")) {
			siteName = ServiceDeskUtil.getInstance().getSiteName(Long.valueOf(chosenSite));
		}
		Long siteId = util.getSiteIdForImport(rowData, siteName, request);
		DataObject rows = ResourcesUtil.getInstance().constructDataObject();
		Row ci = new Row("CI");
		Map data = util.getAttributeDataMap(values, typeId);
		for (Object key : data.keySet()) {
			Object value = data.get(key);
			if (util.isDateField(key.toString(), "CI")) {
				value = util.getFormattedDate(param(request, "dateFormat", "dd-MM-yyyy"), param(request, "dateTimeFormat", "dd-MM-yyyy HH:mm"), value.toString());
			}
			if (key.toString().startsWith("CI_CI_")) {
				ci.set(key.toString().substring("CI_CI_".length()), value);
			}
		}
		ci.set("SITEID", siteId);
		rows.addRow(ci);
		Row department = null;
		Row user = null;
		if (requester) {
			user = new Row("AaaUser");
			user.set("FIRST_NAME", ci.get("CINAME"));
			Row sdUser = new Row("SDUser");
			sdUser.set("USERID", user.get("USER_ID"));
			sdUser.set("USERTYPE", "Requester");
			sdUser.set("EMAILID", values.getProperty("e-mail"));
			sdUser.set("CIID", ci.get("CIID"));
			Row portalUser = new Row("PortalUsers");
			portalUser.set("USERID", user.get("USER_ID"));
			portalUser.set("CIID", ci.get("CIID"));
			rows.addRow(user);
			rows.addRow(sdUser);
			rows.addRow(portalUser);
			if (!values.getProperty("login name", "").isEmpty()) {
				Row login = new Row("AaaLogin");
				login.set("USER_ID", user.get("USER_ID"));
				login.set("NAME", values.getProperty("login name"));
				rows.addRow(login);
			}
			department = getDepartment(rows, values.getProperty("department", ""), siteId);
			if (department != null) {
				Row userDepartment = new Row("UserDepartment");
				userDepartment.set("USERID", user.get("USER_ID"));
				userDepartment.set("DEPTID", department.get("DEPTID"));
				rows.addRow(userDepartment);
			} else if (AccountUtil.getInstance().getAccountForSite(siteId) != null) {
				Row account = new Row("RequesterAccountMapping");
				account.set("USERID", user.get("USER_ID"));
				account.set("ACCOUNTID", AccountUtil.getInstance().getAccountForSite(siteId));
				rows.addRow(account);
			}
		}
		ResourcesUtil.getInstance().add(rows);
		if (department != null) {
			util.updateCITablesSiteIdForUserDeptChange(new Object[] {user.get("USER_ID")}, department.get("DEPTID").toString());
		}
	}

	/** The department of that name, in the site when there is one; a new one in the site when missing; null without a name. */
	private static Row getDepartment(DataObject rows, String name, Long siteId) throws Exception {
		if (name.isEmpty()) {
			return null;
		}
		Criteria criteria = new Criteria(Column.getColumn("DepartmentDefinition", "DEPTNAME"), name, QueryConstants.EQUAL, false);
		if (siteId != null) {
			criteria = criteria.and(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), siteId, QueryConstants.EQUAL));
		}
		Row department = ResourcesUtil.getInstance().get("DepartmentDefinition", criteria).getRow("DepartmentDefinition");
		if (department == null) {
			department = new Row("DepartmentDefinition");
			department.set("DEPTNAME", name);
			department.set("SITEID", siteId);
			rows.addRow(department);
		}
		return department;
	}

	private static String param(HttpServletRequest request, String name, String defaultValue) {
		return request.getParameter(name) != null ? request.getParameter(name) : defaultValue;
	}

	/** The lines of a CSV text, each split into its cells ("quoted, cells" and "" inside quotes); blank lines are left out. */
	public static List<String[]> readCSV(String text) {
		List<String[]> lines = new ArrayList<String[]>();
		if (text == null) {
			return lines;
		}
		List<String> cells = new ArrayList<String>();
		StringBuilder cell = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i <= text.length(); i++) {
			char c = i < text.length() ? text.charAt(i) : '\n';
			if (quoted && c == '"' && i + 1 < text.length() && text.charAt(i + 1) == '"') {
				cell.append('"');
				i++;
			} else if (c == '"') {
				quoted = !quoted;
			} else if (!quoted && (c == ',' || c == '\n')) {
				cells.add(cell.toString());
				cell.setLength(0);
				if (c == '\n') {
					if (cells.size() > 1 || !cells.get(0).trim().isEmpty()) {
						lines.add(cells.toArray(new String[0]));
					}
					cells.clear();
				}
			} else if (c != '\r' || quoted) {
				cell.append(c);
			}
		}
		return lines;
	}
}

/*
 * Reads CI relationships from CSV text and creates one relationship per data row, for technicians.
 * execute matches each key in FIELDS to a header and builds a header-to-cell map for each row.
 * parseRow and cell then turn that map into trimmed values, findCI resolves both names to CI ids,
 * and CMDBUtil records the link. A row that throws an Exception is collected with its index and
 * the loop carries on with the next row. A non-POST request or an empty CSV only shows the upload
 * page.
 */
package com.adventnet.servicedesk.cmdb.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.form.AddRelationshipForWSForm;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Imports CI relationships from a CSV posted in csvContent (first line the headers), for
 * technicians. Each field is read from the column the parameter named after the field's key
 * names, by default from the column headed with the field's label. Each row relates the CI to the
 * related CI (both found by name, in the row's account first); the rows that fail are listed.
 */
public class ImportCIRelationshipsAction {
	/**
	 * Each key is both the request parameter that may name a column and the resource key whose
	 * label is the default header.
	 */
	private static final String[] FIELDS = {"sdp.cmdb.import.ciname", "sdp.cmdb.import.relationship", "sdp.cmdb.import.relatedci", "sdp.msp.common.account"};

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		if (!ServiceDeskUtil.getInstance().isTechnicianCheck(ServiceDeskUtil.getInstance().getLoggedInUserID(request))) {
			return mapping.findForward("AuthError");
		}
		List<String[]> lines = ImportCIAction.readCSV(request.getParameter("csvContent"));
		if (!"POST".equals(request.getMethod()) || lines.isEmpty()) {
			return mapping.findForward("showImportPage");
		}
		ResourceBundle bundle = ResourcesUtil.getInstance().getResourceBundle(request);
		String[] headers = lines.get(0);
		HashMap fieldHeaderMap = new HashMap();
		for (String field : FIELDS) {
			String header = request.getParameter(field) != null ? request.getParameter(field) : bundle.getString(field);
			for (String one : headers) {
				// Headers are compared ignoring case; if two columns match the same field, the
				// later one wins because put overwrites the earlier entry.
				if (one.equalsIgnoreCase(header)) {
					fieldHeaderMap.put(field, one);
				}
			}
		}
		int imported = 0;
		List<String> failures = new ArrayList<String>();
		// i starts at 1 to skip the header line. readCSV drops blank lines, so the number in a
		// failure message counts non-blank lines: "2: ..." is the second data line after the
		// header.
		for (int i = 1; i < lines.size(); i++) {
			HashMap data = new HashMap();
			for (int j = 0; j < headers.length; j++) {
				// A short row gets empty strings for its missing trailing cells, which cell then
				// reads as null.
				data.put(headers[j], j < lines.get(i).length ? lines.get(i)[j] : "");
			}
			try {
				HashMap row = parseRow(data, fieldHeaderMap);
				Long ciId = findCI((String) row.get("CIName"), (String) row.get("AccountName"));
				Long relatedId = findCI((String) row.get("RelatedCIName"), (String) row.get("AccountName"));
				// Both names must resolve; a missing CI fails only this row, with the not-found
				// message.
				if (ciId == null || relatedId == null) {
					throw new Exception(bundle.getString("sdp.cmdb.import.cinotfound"));
				}
				AddRelationshipForWSForm relationship = new AddRelationshipForWSForm();
				relationship.setCiId(ciId.toString());
				// The related CI goes in as the only checked id, and the CI named in the row is
				// the one set as ciId.
				relationship.setCheckbox(new String[] {relatedId.toString()});
				HashMap attributes = new HashMap();
				attributes.put("RELATIONSHIPTEXT", row.get("Relationship"));
				relationship.setAllAttrDataHash(attributes);
				CMDBUtil.getInstance().addRelationshipForCI(relationship);
				imported++;
			} catch (Exception e) {
				failures.add(i + ": " + e.getMessage());
			}
		}
		request.setAttribute("importedCount", imported);
		request.setAttribute("failedRows", failures);
		return mapping.findForward("importResult");
	}

	/** The relationship of one CSV row (header to value): CIName, Relationship and RelatedCIName. */
	public HashMap parseRow(HashMap data, HashMap fieldHeaderMap) {
		HashMap row = new HashMap();
		row.put("CIName", cell(data, fieldHeaderMap, "sdp.cmdb.import.ciname"));
		row.put("Relationship", cell(data, fieldHeaderMap, "sdp.cmdb.import.relationship"));
		row.put("RelatedCIName", cell(data, fieldHeaderMap, "sdp.cmdb.import.relatedci"));
		return row;
	}

	private static String cell(HashMap data, HashMap fieldHeaderMap, String field) {
		// A field with no matched header yields null, and so does a blank cell: "  " gives null
		// while " Hosts " gives "Hosts".
		Object value = fieldHeaderMap.get(field) == null ? null : data.get(fieldHeaderMap.get(field));
		return value == null || value.toString().trim().isEmpty() ? null : value.toString().trim();
	}

	/** The CI of that name (case-insensitive): one in a site of the named account first. */
	private static Long findCI(String name, String accountName) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("CI"));
		// Left joins keep CIs that have no site or no account mapping in the result, with their
		// account columns empty.
		query.addJoin(new Join("CI", "AccountSiteMapping", new String[] {"SITEID"}, new String[] {"SITEID"}, Join.LEFT_JOIN));
		query.addJoin(new Join("AccountSiteMapping", "AccountDefinition", new String[] {"ACCOUNTID"}, new String[] {"ORG_ID"}, Join.LEFT_JOIN));
		query.addSelectColumn(Column.getColumn("CI", "*"));
		query.addSelectColumn(Column.getColumn("AccountDefinition", "*"));
		query.setCriteria(new Criteria(Column.getColumn("CI", "CINAME"), name, QueryConstants.EQUAL, false));
		DataObject cis = DataAccessUtil.getInstance().get(query);
		// Without an account name, or with no CI of that name in that account, the first CI row of
		// the name is taken; null means no CI matched at all.
		Row ci = accountName == null ? null : cis.getRow("CI", new Criteria(Column.getColumn("AccountDefinition", "ORG_NAME"), accountName, QueryConstants.EQUAL, false));
		ci = ci == null ? cis.getRow("CI") : ci;
		return ci == null ? null : (Long) ci.get("CIID");
	}
}

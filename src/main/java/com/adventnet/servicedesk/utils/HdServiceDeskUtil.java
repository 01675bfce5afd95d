package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.Row;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * The help-desk side of ServiceDeskUtil.
 */
public class HdServiceDeskUtil extends ServiceDeskUtil {
	private static HdServiceDeskUtil util;

	protected HdServiceDeskUtil() {
	}

	public static synchronized HdServiceDeskUtil getInstance() {
		if (util == null) {
			util = new HdServiceDeskUtil();
		}
		return util;
	}

	/**
	 * The additional fields defined for the table (UDFDefinition), as positions: 0 the table,
	 * 1 display names, 2 ids, 3 columns, 4 property names, 5 field types, 6 default values,
	 * 7 column to pick-list values, 8 form names. Empty when the table has none.
	 */
	public Vector getUserDefinedFields(String tableName) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("UDFDefinition"));
		query.addSelectColumn(Column.getColumn("UDFDefinition", "*"));
		query.setCriteria(new Criteria(Column.getColumn("UDFDefinition", "TABLENAME"), tableName, QueryConstants.EQUAL, false));
		query.addSortColumn(new SortColumn(Column.getColumn("UDFDefinition", "UDFID"), true));
		Vector fields = new Vector();
		Iterator rows = DataAccessUtil.getInstance().get(query).getRows("UDFDefinition");
		if (!rows.hasNext()) {
			return fields;
		}
		Vector[] columns = new Vector[7];
		for (int i = 0; i < columns.length; i++) {
			columns[i] = new Vector();
		}
		Map pickLists = new HashMap();
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			String column = (String) row.get("COLUMNNAME");
			columns[0].add(row.get("DISPLAYNAME"));
			columns[1].add(row.get("UDFID"));
			columns[2].add(column);
			columns[3].add(column);
			columns[4].add(row.get("FIELDTYPE"));
			columns[5].add(row.get("DEFAULTVALUE"));
			columns[6].add(tableName + "." + column);
			String values = (String) row.get("PICKLISTVALUES");
			pickLists.put(column, values == null ? new ArrayList() : new ArrayList(Arrays.asList(values.split("\\s*,\\s*"))));
		}
		fields.add(tableName);
		fields.addAll(Arrays.asList(columns).subList(0, 6));
		fields.add(pickLists);
		fields.add(columns[6]);
		return fields;
	}

	/** Whether requests of the status still wait for work. */
	public boolean getIsPending(Long statusId) throws Exception {
		return Boolean.TRUE.equals(DBUtilities.getInstance().getResultObject("StatusDefinition",
				new Criteria(Column.getColumn("StatusDefinition", "STATUSID"), statusId, QueryConstants.EQUAL), "ISPENDING"));
	}

	/** Every site, id to name. */
	public Map getAllSite() throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("SiteDefinition"));
		query.addJoin(new Join("SiteDefinition", "SDOrganization", new String[] {"SITEID"}, new String[] {"ORG_ID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("SDOrganization", "*"));
		return getAsHashtable(DataAccessUtil.getInstance().get(query), "SDOrganization", "ORG_ID", "NAME");
	}

	/** Puts the map as drop-down entries under the attribute, led by (defaultKey, "--") when the key is missing. */
	public static void getAsArrayListWithDefault(Map map, HttpServletRequest request, String attributeName, Long defaultKey) {
		ArrayList list = getAsArrayListWithDefault(map, null);
		if (defaultKey != null && !map.containsKey(defaultKey)) {
			list.add(0, new AbstractMap.SimpleEntry(defaultKey, "--"));
		}
		request.setAttribute(attributeName, list);
	}

	/** Keeps the message for the next page the session shows (after a redirect). */
	public static void addSuccessMessageToSession(HttpServletRequest request, String message) {
		request.getSession().setAttribute("operation_success", message);
	}

	public static void addFailureMessageToSession(HttpServletRequest request, String message, Boolean isHtmlEscaped) {
		request.getSession().setAttribute("operation_failed", message);
	}
}

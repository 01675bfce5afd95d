package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Map;
import java.util.Vector;
import javax.servlet.http.HttpServletRequest;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.Row;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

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

	/** The id of the request status of that name, or null. */
	public Long getStatusID(String statusName) throws Exception {
		return (Long) DBUtilities.getInstance().getResultObject("StatusDefinition",
				new Criteria(Column.getColumn("StatusDefinition", "STATUSNAME"), statusName, QueryConstants.EQUAL), "STATUSID");
	}

	/** The code of a named error, or -1 for an unknown name. */
	public int getAdventNetErrorCode(String errorName) {
		return "ER_NO_DATA_EXISTS".equals(errorName) ? 1002 : -1;
	}

	/** The options as CommonListForm entries (id = key, name = value) by name, put on the request under the name. */
	public static ArrayList getAsArrayList(Map options, HttpServletRequest request, String attributeName) {
		ArrayList<CommonListForm> list = new ArrayList<CommonListForm>();
		for (Object key : options.keySet()) {
			list.add(new CommonListForm(String.valueOf(key), String.valueOf(options.get(key))));
		}
		list.sort(Comparator.comparing(CommonListForm::getName, String.CASE_INSENSITIVE_ORDER));
		request.setAttribute(attributeName, list);
		return list;
	}

	/** The values as CommonListForm entries (id = name = value), in order, put on the request under the name. */
	public static ArrayList getAsArrayList(Vector values, HttpServletRequest request, String attributeName) {
		ArrayList<CommonListForm> list = new ArrayList<CommonListForm>();
		for (Object value : values) {
			list.add(new CommonListForm(String.valueOf(value), String.valueOf(value)));
		}
		request.setAttribute(attributeName, list);
		return list;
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

	/** host:port of this server as the request being served reached it. */
	public String getSDWebUrl() {
		HttpServletRequest request = getCurrentRequest();
		return request.getServerName() + ":" + request.getServerPort();
	}
}

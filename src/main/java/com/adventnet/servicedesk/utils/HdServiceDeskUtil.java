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
}

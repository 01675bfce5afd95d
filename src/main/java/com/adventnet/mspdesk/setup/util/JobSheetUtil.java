package com.adventnet.mspdesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.JOBSHEETTEMPLATE;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

/**
 * Job sheets: the printable page of a request. A job sheet (JobSheet) holds HTML with variables
 * written ${VARIABLENAME}; its JobSheetTemplate rows say which column of the request's data
 * (NotificationFactory's "Request" query, by table alias) each variable shows.
 */
public class JobSheetUtil {
	private static JobSheetUtil util = new JobSheetUtil();

	protected JobSheetUtil() {
	}

	public static JobSheetUtil getInstance() {
		return util;
	}

	/** The job sheet marked default, else the first one; null when there is none. */
	public Long getDefaultJobSheetId() throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("JobSheet"));
		query.addSelectColumn(Column.getColumn("JobSheet", "*"));
		query.addSortColumn(new SortColumn(Column.getColumn("JobSheet", "ISDEFAULT"), false));
		query.addSortColumn(new SortColumn(Column.getColumn("JobSheet", "JOBSHEETID"), true));
		return (Long) DataAccessUtil.getInstance().get(query).getFirstValue("JobSheet", "JOBSHEETID");
	}

	/** The job sheet's HTML, "" when there is no such job sheet. */
	public String getJobSheetDescription(Long jobSheetId) throws Exception {
		Object description = DBUtilities.getInstance().getResultObject("JobSheet",
				new Criteria(Column.getColumn("JobSheet", "JOBSHEETID"), jobSheetId, QueryConstants.EQUAL), "DESCRIPTION");
		return description == null ? "" : description.toString();
	}

	/**
	 * Technicians print the job sheets of the requests they own, of their queues and of their
	 * accounts; SDAdmin all of them, requesters none.
	 */
	public Boolean isUserPermittedForJobSheetPrintWO(Long siteID, Long accountID, Long queueID, Long techID) throws Exception {
		ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
		Long userId = sdUtil.getUserId();
		if (!sdUtil.isTechnicianCheck(userId)) {
			return false;
		}
		if (sdUtil.isUserContainsRole("SDAdmin") || userId.equals(techID)) {
			return true;
		}
		if (queueID != null && DBUtilities.getInstance().getResultObject("Queue_Technician",
				new Criteria(Column.getColumn("Queue_Technician", "QUEUEID"), queueID, QueryConstants.EQUAL)
						.and(new Criteria(Column.getColumn("Queue_Technician", "TECHNICIANID"), userId, QueryConstants.EQUAL)), "QUEUEID") != null) {
			return true;
		}
		if (accountID != null) {
			return AccountUtil.getInstance().isUserPermittedForAccount(accountID, userId);
		}
		return siteID != null && sdUtil.isUserPermittedForSite(siteID.toString(), userId.toString());
	}

	/** Replaces each variable of the job sheet by the request's value, HTML-encoded; date columns as dates. */
	public String replaceVariablesForJobSheet(String description, DataObject requestDO, Long woId, Long jobSheetId, HttpServletRequest request) throws Exception {
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy, HH:mm", request == null ? java.util.Locale.ENGLISH : request.getLocale());
		Iterator variables = DataAccessUtil.getInstance().get(JOBSHEETTEMPLATE.TABLE,
				new Criteria(Column.getColumn(JOBSHEETTEMPLATE.TABLE, JOBSHEETTEMPLATE.JOBSHEETID), jobSheetId, QueryConstants.EQUAL)).getRows(JOBSHEETTEMPLATE.TABLE);
		while (variables.hasNext()) {
			Row variable = (Row) variables.next();
			Object value = requestDO.getFirstValue((String) variable.get(JOBSHEETTEMPLATE.TABLENAME), (String) variable.get(JOBSHEETTEMPLATE.COLUMNNAME));
			String text = value == null ? "" : value.toString();
			if (value != null && Boolean.TRUE.equals(variable.get(JOBSHEETTEMPLATE.ISDATECOLUMN))) {
				text = dateFormat.format(new Date(((Number) value).longValue()));
			}
			description = description.replace("${" + variable.get(JOBSHEETTEMPLATE.VARIABLENAME) + "}", XSSEncoder.getInstance().encodeHTML(text));
		}
		return description;
	}

	/** Whether the request's job sheet has been confirmed (WOJobSheetConfirmation). */
	public boolean isJobSheetConfirmedForRequest(Long woId) throws Exception {
		return DBUtilities.getInstance().getResultObject("WOJobSheetConfirmation",
				new Criteria(Column.getColumn("WOJobSheetConfirmation", "WORKORDERID"), woId, QueryConstants.EQUAL), "WORKORDERID") != null;
	}
}

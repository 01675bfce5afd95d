/*
 * Carries out request operations from a flat Properties bag. processRequest dispatches on the
 * operation name to add, edit, details or worklog, and each returns a LinkedHashMap with status,
 * message and usually workorderid. The Properties object is shared state during one call: this
 * class reads keys such as accountId, siteId and USER_ID that it never sets itself, and a non-null
 * canAdd stops an add or edit with that text as the failure message. Requester and site resolution
 * therefore run before canAdd is checked and before any rows are built. One instance is cached for
 * the process, chosen once by getInstance.
 */
package com.adventnet.servicedesk.servlet.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.adventnet.servicedesk.workorder.form.WorkOrderForm;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The request operations run from parameters (the request operation page, mail, integrations):
 * add and edit a request, get its details, add a worklog. The edition's subclass, named by the
 * setting util.REQUESTOPERATION_UTIL, refines the hooks (requester, account and site, details,
 * worklog fields). Input keys: operation, workOrderID, subject, description, requester,
 * requesterEmail, requesterid, account, site, status, technician, asset; for a worklog
 * description, timespent (minutes), cost, additionalcosts (a JSON array of {description, quantity, price})
 * and the worklog's additional fields by display name.
 */
public class RequestOperationUtil {
	private static final Logger LOGGER = Logger.getLogger(RequestOperationUtil.class.getName());
	/**
	 * The cached instance, set once under getInstance's lock and never reset.
	 */
	private static RequestOperationUtil util;

	public RequestOperationUtil() {
	}

	/** The configured util class for REQUESTOPERATION_UTIL, else this class. */
	public static synchronized RequestOperationUtil getInstance() {
		// Created on first call; a failing or null configured class falls back to this class, and
		// that choice is kept for the life of the process, so the configured class is not tried
		// again.
		if (util == null) {
			try {
				util = (RequestOperationUtil) ServiceDeskUtil.getInstance().getUtilClassInstance("REQUESTOPERATION_UTIL", null);
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Cannot create the configured REQUESTOPERATION_UTIL class", e);
			}
			if (util == null) {
				util = new RequestOperationUtil();
			}
		}
		return util;
	}

	/** Runs the operation the properties name (AddRequest, EditRequest, GetRequestDetails, AddWorkLog). */
	public LinkedHashMap processRequest(Properties requestProp) throws Exception {
		// String.valueOf turns a missing operation into "null", which matches nothing; underscores
		// are dropped and case is ignored, so "add_request" runs AddRequest.
		String operation = String.valueOf(requestProp.getProperty("operation")).replace("_", "");
		if ("AddRequest".equalsIgnoreCase(operation)) {
			return addRequest(requestProp);
		} else if ("EditRequest".equalsIgnoreCase(operation)) {
			return editRequest(requestProp);
		} else if ("GetRequestDetails".equalsIgnoreCase(operation)) {
			return getRequestDetails(requestProp.getProperty("workOrderID"));
		} else if ("AddWorkLog".equalsIgnoreCase(operation)) {
			return addWorkLog(requestProp);
		}
		// The message quotes the operation as sent, underscores and all.
		return result(false, "Unknown operation " + requestProp.getProperty("operation"), null);
	}

	public LinkedHashMap addRequest(Properties requestProp) throws Exception {
		String subject = requestProp.getProperty("subject");
		// A blank subject fails before any lookup or hook runs; the saved title is the trimmed
		// subject.
		if (subject == null || subject.trim().isEmpty()) {
			return result(false, "The subject of the request is missing", null);
		}
		WorkOrderForm form = new WorkOrderForm();
		// Order matters: setRequesterAndSite fills the form's site, the mail hook runs next, and
		// only then is the requester resolved.
		setRequesterAndSite(requestProp, form);
		handleMSPRequesterMailBasedAccount(form, requestProp);
		// getRequester is skipped when canAdd is already set, and getRequester itself may set
		// canAdd, which is why canAdd is checked again right after.
		Long requesterId = requestProp.get("canAdd") == null ? getRequester(requestProp) : null;
		if (requestProp.get("canAdd") != null) {
			return result(false, requestProp.get("canAdd").toString(), null);
		}
		// The status defaults to Open, and an unknown name fails before any request row is
		// written.
		Long statusId = getStatusId(requestProp.getProperty("status", "Open"));
		if (statusId == null) {
			return result(false, "Unknown status " + requestProp.getProperty("status"), null);
		}
		Long siteId = getSite(form, requestProp);
		// All request rows go into one data object and are written by a single add, so a failure
		// before the add stores no request rows; a requester created by getRequester is already
		// saved.
		DataObject request = DataAccessUtil.getInstance().constructDataObject();
		Row workOrder = new Row("WorkOrder");
		workOrder.set("TITLE", subject.trim());
		workOrder.set("DESCRIPTION", requestProp.getProperty("description"));
		workOrder.set("REQUESTERID", requesterId);
		workOrder.set("CREATEDBYID", ServiceDeskUtil.getInstance().getUserId());
		workOrder.set("SITEID", siteId);
		workOrder.set("CREATEDTIME", System.currentTimeMillis());
		workOrder.set("RESOURCEID", getAssetId(requestProp.getProperty("asset")));
		request.addRow(workOrder);
		Row states = new Row("WorkOrderStates");
		// The states and account rows take WORKORDERID from the new WorkOrder row, so the added
		// rows stay linked.
		states.set("WORKORDERID", workOrder.get("WORKORDERID"));
		states.set("STATUSID", statusId);
		states.set("OWNERID", getTechnicianId(requestProp.getProperty("technician")));
		request.addRow(states);
		// With a site, the account comes from that site; without one it falls back to an accountId
		// key in the properties, and null or 0 means no account mapping row.
		Long accountId = siteId != null ? AccountUtil.getInstance().getAccountForSite(siteId) : (Long) requestProp.get("accountId");
		if (accountId != null && accountId != 0L) {
			Row mapping = new Row("WorkOrderAccountMapping");
			mapping.set("WORKORDERID", workOrder.get("WORKORDERID"));
			mapping.set("ACCOUNTID", accountId);
			request.addRow(mapping);
		}
		ResourcesUtil.getInstance().add(request);
		return result(true, "Request added successfully", workOrder.get("WORKORDERID"));
	}

	/** Changes the given fields of a request the user may access; requester, account and site as on add. */
	public LinkedHashMap editRequest(Properties requestProp) throws Exception {
		// A missing or non-numeric workOrderID throws NumberFormatException here, before the
		// access check.
		Long woId = Long.valueOf(requestProp.getProperty("workOrderID"));
		if (!WorkOrderUtil.getInstance().checkUserAccessPersmission(woId)) {
			return result(false, "You are not authorized to edit request " + woId, woId);
		}
		// Taken from the caller's keys before the hooks run, so keys the hooks add do not count as
		// a change of place or requester.
		boolean placeGiven = requestProp.containsKey("site") || requestProp.containsKey("account");
		boolean requesterGiven = requestProp.containsKey("requester") || requestProp.containsKey("requesterEmail")
				|| requestProp.containsKey("requesteremail") || requestProp.containsKey("requesterid");
		WorkOrderForm form = new WorkOrderForm();
		form.setWorkOrderID(woId.toString());
		setRequesterAndSite(requestProp, form);
		handleMSPRequesterMailBasedAccount(form, requestProp);
		// The requester is looked up only when one was given; otherwise REQUESTERID stays as it
		// is.
		Long requesterId = requestProp.get("canAdd") == null && requesterGiven ? getRequester(requestProp) : null;
		if (requestProp.get("canAdd") != null) {
			return result(false, requestProp.get("canAdd").toString(), woId);
		}
		SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrder"));
		// Left joins keep the request even when it has no account mapping row.
		query.addJoin(new Join("WorkOrder", "WorkOrderStates", new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"}, Join.LEFT_JOIN));
		query.addJoin(new Join("WorkOrder", "WorkOrderAccountMapping", new String[] {"WORKORDERID"}, new String[] {"WORKORDERID"}, Join.LEFT_JOIN));
		for (String table : new String[] {"WorkOrder", "WorkOrderStates", "WorkOrderAccountMapping"}) {
			query.addSelectColumn(Column.getColumn(table, "*"));
		}
		query.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId, QueryConstants.EQUAL));
		DataObject request = DataAccessUtil.getInstance().get(query);
		Row workOrder = request.getRow("WorkOrder");
		Row states = request.getRow("WorkOrderStates");
		// Only keys that are present change a field, and absent ones leave the stored value
		// untouched.
		if (requestProp.getProperty("subject") != null) {
			workOrder.set("TITLE", requestProp.getProperty("subject"));
		}
		if (requestProp.getProperty("description") != null) {
			workOrder.set("DESCRIPTION", requestProp.getProperty("description"));
		}
		if (requesterId != null) {
			workOrder.set("REQUESTERID", requesterId);
		}
		if (requestProp.getProperty("status") != null) {
			Long statusId = getStatusId(requestProp.getProperty("status"));
			// An unknown status ends the edit before the update, so changes already made to the
			// rows in memory are never saved.
			if (statusId == null) {
				return result(false, "Unknown status " + requestProp.getProperty("status"), woId);
			}
			states.set("STATUSID", statusId);
			// A pending status clears COMPLETEDTIME; any other status stamps it with the current
			// time, also when the request was already closed.
			workOrder.set("COMPLETEDTIME", HdServiceDeskUtil.getInstance().getIsPending(statusId) ? null : System.currentTimeMillis());
		}
		if (requestProp.getProperty("technician") != null) {
			states.set("OWNERID", getTechnicianId(requestProp.getProperty("technician")));
		}
		Long siteId = getSite(form, requestProp);
		// The site moves only when a place or requester was given and the resolved site differs;
		// then every account mapping is replaced by the new site's account, or just removed when
		// the site has none.
		if ((placeGiven || requesterGiven) && siteId != null && !siteId.equals(workOrder.get("SITEID"))) {
			workOrder.set("SITEID", siteId);
			request.deleteRows("WorkOrderAccountMapping", null);
			Long accountId = AccountUtil.getInstance().getAccountForSite(siteId);
			if (accountId != null) {
				Row mapping = new Row("WorkOrderAccountMapping");
				mapping.set("WORKORDERID", woId);
				mapping.set("ACCOUNTID", accountId);
				request.addRow(mapping);
			}
		}
		// Both rows are marked updated before one update writes the whole data object, including
		// deleted and added mappings.
		request.updateRow(workOrder);
		request.updateRow(states);
		ResourcesUtil.getInstance().update(request);
		return result(true, "Request updated successfully", woId);
	}

	public LinkedHashMap getRequestDetails(String woId) throws Exception {
		// The same access check as edit; the id stays text in the result.
		if (!WorkOrderUtil.getInstance().checkUserAccessPersmission(Long.valueOf(woId))) {
			return result(false, "You are not authorized to view request " + woId, woId);
		}
		// One query from NotificationFactory loads the request with the related rows that
		// generateGetDetails reads.
		DataObject personalityDO = DataAccessUtil.getInstance().get(NotificationFactory.getInstance().getSelectQuery("Request", Long.valueOf(woId)));
		LinkedHashMap details = new LinkedHashMap();
		generateGetDetails(personalityDO, details, woId);
		LinkedHashMap result = result(true, "Request details fetched successfully", woId);
		// details stays empty when the query found no WorkOrder row, yet the status is still
		// Success.
		result.put("details", details);
		return result;
	}

	/** Adds a worklog (ChargesTable, its additional fields in WorkLog_Fields) to a request the user may access. */
	public LinkedHashMap addWorkLog(Properties requestProp) throws Exception {
		Long woId = Long.valueOf(requestProp.getProperty("workOrderID"));
		if (!WorkOrderUtil.getInstance().checkUserAccessPersmission(woId)) {
			return result(false, "You are not authorized to add a worklog to request " + woId, woId);
		}
		// The hook returns the map that additional fields are read from; in this class it stays
		// empty, so every field below gets null.
		Map workLogParams = setWorkLogUdfInMap(requestProp, new HashMap());
		String technician = requestProp.getProperty("technician");
		DataObject worklog = DataAccessUtil.getInstance().constructDataObject();
		Row charge = new Row("ChargesTable");
		// Without a technician name the signed-in user is charged, and an unknown name gives null.
		charge.set("TECHNICIANID", technician == null ? ServiceDeskUtil.getInstance().getUserId() : getTechnicianId(technician));
		charge.set("DESCRIPTION", requestProp.getProperty("description"));
		// timespent is given in minutes and stored in milliseconds: 30 becomes 30 × 60000 =
		// 1,800,000.
		charge.set("TIMESPENT", requestProp.getProperty("timespent") == null ? null : Long.valueOf(requestProp.getProperty("timespent")) * 60000);
		charge.set("COST", requestProp.getProperty("cost") == null ? null : Double.valueOf(requestProp.getProperty("cost")));
		charge.set("CREATEDTIME", System.currentTimeMillis());
		worklog.addRow(charge);
		Row link = new Row("WorkOrderToCharge");
		link.set("CHARGEID", charge.get("CHARGEID"));
		link.set("WORKORDERID", woId);
		worklog.addRow(link);
		// The billing status is attached to the same data object, keyed by the new charge id.
		MSPBillingUtil.getInstance().addBillingStatus(worklog, charge.get("CHARGEID"));
		Long contractId = MSPBillingUtil.getInstance().getContractId(woId);
		// A contract id of 0 means the request has no contract, so no WorklogToContract row is
		// added.
		if (contractId != 0L) {
			Row toContract = new Row("WorklogToContract");
			toContract.set("CHARGEID", charge.get("CHARGEID"));
			toContract.set("CONTRACTID", contractId);
			worklog.addRow(toContract);
		}
		if (requestProp.getProperty("additionalcosts") != null) {
			// Each item needs description and price, or the JSON library throws and nothing is
			// saved; quantity defaults to 1, so {"description":"Cable","price":4.5} counts as one
			// unit.
			for (Object item : new JSONArray(requestProp.getProperty("additionalcosts"))) {
				Row cost = new Row("AddRequestCharges");
				cost.set("REQUESTCHARGEID", charge.get("CHARGEID"));
				cost.set("DESCRIPTION", ((JSONObject) item).getString("description"));
				cost.set("QUANTITY", ((JSONObject) item).optLong("quantity", 1));
				cost.set("PRICE", ((JSONObject) item).getDouble("price"));
				worklog.addRow(cost);
			}
		}
		// Indexes 3 and 4 of the returned vector are read as parallel lists: WorkLog_Fields column
		// names and the keys looked up in workLogParams, matched by position. An empty vector adds
		// no row.
		Vector udfs = HdServiceDeskUtil.getInstance().getUserDefinedFields("WorkLog_Fields");
		if (!udfs.isEmpty()) {
			Row fields = new Row("WorkLog_Fields");
			fields.set("CHARGEID", charge.get("CHARGEID"));
			for (int i = 0; i < ((Vector) udfs.get(3)).size(); i++) {
				fields.set((String) ((Vector) udfs.get(3)).get(i), workLogParams.get(((Vector) udfs.get(4)).get(i)));
			}
			worklog.addRow(fields);
		}
		// All worklog rows are written in one add, and worklogid in the result is the new charge
		// id.
		ResourcesUtil.getInstance().add(worklog);
		LinkedHashMap result = result(true, "Worklog added successfully", woId);
		result.put("worklogid", charge.get("CHARGEID"));
		return result;
	}

	private static LinkedHashMap result(boolean success, String message, Object woId) {
		LinkedHashMap result = new LinkedHashMap();
		result.put("status", success ? "Success" : "Failed");
		result.put("message", message);
		// workorderid is included only when an id is known, so an unknown operation's answer has
		// just status and message.
		if (woId != null) {
			result.put("workorderid", woId);
		}
		return result;
	}

	/** The form's site, else the properties' siteId; null for none ("", "0", "-1", "null"). */
	private static Long getSite(WorkOrderForm form, Properties requestProp) {
		// setRequesterAndSite leaves "null" in the form when there is no site, which fails the
		// digit test and falls back.
		String siteId = form.getSiteID();
		if (siteId == null || !siteId.matches("[0-9]+")) {
			// A missing siteId key also becomes "null" here.
			siteId = String.valueOf(requestProp.get("siteId"));
		}
		// Only plain digits count and "0" gives null; "-1" or "null" fail the pattern, so all of
		// these mean no site.
		return !siteId.matches("[0-9]+") || Long.parseLong(siteId) == 0L ? null : Long.valueOf(siteId);
	}

	private Long getStatusId(String statusName) throws Exception {
		// Returns null when no StatusDefinition row has that name, and callers treat null as an
		// unknown status.
		return (Long) DBUtilities.getInstance().getResultObject("StatusDefinition",
				new Criteria(Column.getColumn("StatusDefinition", "STATUSNAME"), statusName, QueryConstants.EQUAL, false), "STATUSID");
	}

	/** The active technician of that name, or null (also for no name). */
	private Long getTechnicianId(String name) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUser"));
		query.addJoin(new Join("AaaUser", "SDUser", new String[] {"USER_ID"}, new String[] {"USERID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("AaaUser", "*"));
		// Only active technicians match, and when several share the name the first row returned
		// wins.
		query.setCriteria(new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), name, QueryConstants.EQUAL, false)
				.and(new Criteria(Column.getColumn("SDUser", "USERTYPE"), "Technician", QueryConstants.EQUAL))
				.and(new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", QueryConstants.EQUAL)));
		return (Long) DataAccessUtil.getInstance().get(query).getFirstValue("AaaUser", "USER_ID");
	}

	/** The workstation or asset (Resources) of that name, or null. */
	private Long getAssetId(String name) throws Exception {
		// A null name skips the lookup.
		return name == null ? null : (Long) DBUtilities.getInstance().getResultObject("Resources",
				new Criteria(Column.getColumn("Resources", "RESOURCENAME"), name, QueryConstants.EQUAL, false), "RESOURCEID");
	}

	/**
	 * The requester the properties name: none named means the signed-in user; a named one is looked
	 * up in the request's account (getRequesterID); an unknown name or address becomes a new requester
	 * of the account. Null when getRequesterID refuses (canAdd).
	 */
	protected Long getRequester(Properties requestProp) throws Exception {
		Object requesterId = requestProp.get("requesterid");
		String name = requestProp.getProperty("requester");
		String email = requestProp.getProperty("requesterEmail");
		// No id, name or address at all means the signed-in user is the requester.
		if (requesterId == null && name == null && email == null) {
			return ServiceDeskUtil.getInstance().getUserId();
		}
		Object accountId = requestProp.get("accountId");
		HashMap userMap = new HashMap();
		userMap.put("name", name);
		userMap.put("email", email);
		userMap.put("isTech", Boolean.FALSE);
		// The account takes part in the lookup only as a nonzero Long, so an account given as text
		// is ignored.
		if (accountId instanceof Long && (Long) accountId != 0L) {
			userMap.put("accountId", accountId);
		}
		if (requesterId != null) {
			userMap.put("requesterid", requesterId.toString());
		}
		String userId = getRequesterID(userMap, requestProp);
		// "NULL" and "0" from getRequesterID count as not found.
		if (userId != null && !"NULL".equals(userId) && !"0".equals(userId)) {
			return Long.valueOf(userId);
		}
		// A given requesterid that resolves to nothing, or a refusal already set, ends with
		// canAdd, and putIfAbsent keeps an earlier message; only a name or address without an id
		// may create a new requester.
		if (requestProp.get("canAdd") != null || requesterId != null) {
			requestProp.putIfAbsent("canAdd", "Invalid RequesterID");
			return null;
		}
		// The new requester is mapped to the account only when the lookup had one.
		return addRequester(name, email, (Long) userMap.get("accountId"));
	}

	private Long addRequester(String name, String email, Long accountId) throws Exception {
		DataObject requester = DataAccessUtil.getInstance().constructDataObject();
		Row user = new Row("AaaUser");
		// With no name, the address is used as the display name.
		user.set("FIRST_NAME", name != null ? name : email);
		requester.addRow(user);
		Row sdUser = new Row("SDUser");
		sdUser.set("USERID", user.get("USER_ID"));
		sdUser.set("USERTYPE", "Requester");
		sdUser.set("EMAILID", email);
		requester.addRow(sdUser);
		if (accountId != null) {
			Row mapping = new Row("RequesterAccountMapping");
			mapping.set("USERID", user.get("USER_ID"));
			mapping.set("ACCOUNTID", accountId);
			requester.addRow(mapping);
		}
		// The three rows are added together, and the new id is read from the AaaUser row
		// afterwards.
		ResourcesUtil.getInstance().add(requester);
		LOGGER.log(Level.INFO, "Added requester {0} for a request", user.get("USER_ID"));
		return (Long) user.get("USER_ID");
	}

	/** The requester's user id as text: USER_ID of the properties, else the user the map describes. */
	protected String getRequesterID(HashMap userMap, Properties requestProp) {
		if (requestProp.get("USER_ID") != null) {
			// A USER_ID key in the properties wins over any lookup.
			return (String) requestProp.get("USER_ID");
		}
		getUserIDForName(userMap);
		return (String) userMap.get("USER_ID");
	}

	/** Drops the requester and place the properties give. */
	protected void clearRequesterValues(Properties requestProp) {
		// requesterid and USER_ID are not among the keys removed.
		for (String key : new String[] {"requester", "requesterEmail", "site", "siteId", "accountId"}) {
			requestProp.remove(key);
		}
	}

	/**
	 * The active users the map describes: by "email", else by "name" (any letter case); technicians
	 * only when "isTech" is true. Rooted at AaaUser joined to SDUser, always with criteria.
	 */
	public SelectQuery getUserSQL(HashMap userMap) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUser"));
		query.addJoin(new Join("AaaUser", "SDUser", new String[] {"USER_ID"}, new String[] {"USERID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("AaaUser", "*"));
		// The ACTIVE criteria is always present, so a map with neither email nor name selects
		// every active user (technicians only when isTech is true), and getUserIDForName takes the
		// first.
		Criteria criteria = new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", QueryConstants.EQUAL);
		if (userMap.get("email") != null) {
			criteria = criteria.and(new Criteria(Column.getColumn("SDUser", "EMAILID"), userMap.get("email"), QueryConstants.EQUAL, false));
		} else if (userMap.get("name") != null) {
			criteria = criteria.and(new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), userMap.get("name"), QueryConstants.EQUAL, false));
		}
		if (Boolean.TRUE.equals(userMap.get("isTech"))) {
			criteria = criteria.and(new Criteria(Column.getColumn("SDUser", "USERTYPE"), "Technician", QueryConstants.EQUAL));
		}
		query.setCriteria(criteria);
		return query;
	}

	/** Puts USER_ID (text) of the first user getUserSQL finds into the map; nothing when none (or no query). */
	protected void getUserIDForName(HashMap userMap) {
		try {
			SelectQuery query = getUserSQL(userMap);
			if (query != null) {
				// The first row's USER_ID is taken, even when several users match.
				Object userId = DataAccessUtil.getInstance().get(query).getFirstValue("AaaUser", "USER_ID");
				if (userId != null) {
					userMap.put("USER_ID", userId.toString());
				}
			}
		} catch (Exception e) {
			// Lookup errors are logged and swallowed, leaving no USER_ID; getRequester then treats
			// the requester as not found and may create a new one.
			LOGGER.log(Level.WARNING, "Cannot look up the user " + userMap, e);
		}
	}

	/** The input value of the additional field with that display name (any letter case), or null. */
	protected String getUDFValueForKey(Properties requestProp, String displayName) {
		// stringPropertyNames has no fixed order, so when two keys differ only in letter case
		// either value may be returned.
		for (String key : requestProp.stringPropertyNames()) {
			if (key.equalsIgnoreCase(displayName)) {
				return requestProp.getProperty(key);
			}
		}
		return null;
	}

	/** Places the request in the site named by "site" (of any account). */
	protected void setRequesterAndSite(Properties requestProp, WorkOrderForm form) {
		try {
			// Without a "site" key the value is null and no lookup runs.
			Object siteId = requestProp.getProperty("site") == null ? null : DBUtilities.getInstance().getResultObject("SDOrganization",
					new Criteria(Column.getColumn("SDOrganization", "NAME"), requestProp.getProperty("site"), QueryConstants.EQUAL, false), "ORG_ID");
			// String.valueOf stores "null" when no site was named or found, which getSite reads as
			// no site; a failed lookup leaves the form unchanged.
			form.setSiteID(String.valueOf(siteId));
		} catch (Exception e) {
			LOGGER.log(Level.WARNING, "Cannot find the site " + requestProp.getProperty("site"), e);
		}
	}

	/** Hook: the edition may place a request by the addresses it was mailed to. */
	public void handleMSPRequesterMailBasedAccount(WorkOrderForm wof, Properties requestProp) throws Exception {
	}

	/** Hook: the worklog parameters with the additional fields the edition takes; none here. */
	public Map setWorkLogUdfInMap(Properties requestProp, Map workLogParams) throws Exception {
		return workLogParams;
	}

	public Long getSiteForWorkOrder(Long woId) throws Exception {
		return (Long) DBUtilities.getInstance().getResultObject("WorkOrder",
				new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId, QueryConstants.EQUAL), "SITEID");
	}

	/** A date of the details, e.g. "05 Mar 2024, 14:30:00"; null stays null. */
	public String convertLongToDate(Long datevalue) throws Exception {
		// Formatted in the JVM's default time zone with English month names, using a new formatter
		// on each call.
		return datevalue == null ? null : new SimpleDateFormat("dd MMM yyyy, HH:mm:ss", Locale.ENGLISH).format(new Date(datevalue));
	}

	/** Hook: further fields of the details. */
	protected void addOtherFieldsToRequestDetails(LinkedHashMap hashOutput, HashMap templateHash, DataObject personalityDO) throws Exception {
	}

	/** The details of the request read by NotificationFactory's "Request" query, then the hook's fields. */
	public void generateGetDetails(DataObject personalityDO, LinkedHashMap hashOutput, String woId, String... varArg) throws ServletException, Exception {
		// No WorkOrder row leaves the map empty and skips the hook.
		Row workOrder = personalityDO.getFirstRow("WorkOrder");
		if (workOrder == null) {
			return;
		}
		hashOutput.put("WORKORDERID", workOrder.get("WORKORDERID"));
		hashOutput.put("SUBJECT", workOrder.get("TITLE"));
		hashOutput.put("DESCRIPTION", workOrder.get("DESCRIPTION"));
		// Each value comes from the first row of its table in the query result, so only one
		// requester, status, technician, site and queue are reported.
		hashOutput.put("REQUESTER", personalityDO.getFirstValue("Requester", "FIRST_NAME"));
		hashOutput.put("REQUESTEREMAIL", personalityDO.getFirstValue("RequesterDetails", "EMAILID"));
		hashOutput.put("CREATEDTIME", convertLongToDate((Long) workOrder.get("CREATEDTIME")));
		hashOutput.put("COMPLETEDTIME", convertLongToDate((Long) workOrder.get("COMPLETEDTIME")));
		hashOutput.put("STATUS", personalityDO.getFirstValue("StatusDefinition", "STATUSNAME"));
		hashOutput.put("TECHNICIAN", personalityDO.getFirstValue("Technician", "FIRST_NAME"));
		hashOutput.put("SITE", personalityDO.getFirstValue("Site", "NAME"));
		hashOutput.put("QUEUE", personalityDO.getFirstValue("QueueDefinition", "QUEUENAME"));
		// The hook gets a fresh, empty template map and may add or replace keys in hashOutput
		// after the base fields.
		addOtherFieldsToRequestDetails(hashOutput, new HashMap(), personalityDO);
	}
}

/*
 * Answers permission questions for the user that ServiceDeskUtil reports as current. Requesters
 * are checked against the accounts a solution is published to, through AccountUtil. Other users
 * are checked by role name. The class also lists the active technicians who hold the edit role.
 * getInstance hands out what MSPSolutionPermissionUtil.getInstance returns.
 */
package com.adventnet.servicedesk.kbase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.form.SolutionForm;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Who may view, change or forward a solution. Viewing needs the role ViewSolutions, any other
 * action the role ModifySolutions; a requester may only view the solutions published to his
 * account.
 */
public class SolutionPermissionUtil {
	/**
	 * Protected, so that only subclasses can create instances.
	 */
	protected SolutionPermissionUtil() {
	}

	/** The MSP edition's permissions. */
	public static SolutionPermissionUtil getInstance() throws Exception {
		return MSPSolutionPermissionUtil.getInstance();
	}

	/**
	 * Returns false for a requester on any action other than "view" (compared ignoring case), and
	 * for "view" only when the requester's account is among the solution's accounts. For example,
	 * a requester asking "Edit" gets false, while a technician asking "Edit" needs
	 * ModifySolutions.
	 */
	public Boolean isUserPermitted(String action, SolutionForm solForm) throws Exception {
		ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
		if ("Requester".equalsIgnoreCase(sdUtil.getUserType())) {
			// The account is looked up before the action is checked, so this query runs even when
			// the action is not a view.
			Long accountId = AccountUtil.getInstance().getRequesterAccount(sdUtil.getUserId());
			return "view".equalsIgnoreCase(action)
					&& AccountUtil.getInstance().getAccountsForTemplates(solForm.getSolutionID(), "Solution").contains(accountId);
		}
		// A null or unknown action does not equal "view", so it requires ModifySolutions.
		return sdUtil.isUserContainsRole("view".equalsIgnoreCase(action) ? "ViewSolutions" : "ModifySolutions");
	}

	/** Technicians who may view solutions may forward them by mail. */
	public Boolean isUserPermittedForSolutionForward(Long solutionID) throws Exception {
		// && short-circuits, so the role is only checked for technicians. Requesters always get
		// false here.
		return ServiceDeskUtil.getInstance().isTechnician() && ServiceDeskUtil.getInstance().isUserContainsRole("ViewSolutions");
	}

	/** The active technicians holding ModifySolutions, by name: id to their NAME and EMAILID. */
	public LinkedHashMap<Long, HashMap> getTechniciansWithSolutionEditPermission() throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUserRole"));
		query.addJoin(new Join("AaaUserRole", "AaaRole", new String[] {"ROLE_ID"}, new String[] {"ROLE_ID"}, Join.INNER_JOIN));
		query.addJoin(new Join("AaaUserRole", "AaaUser", new String[] {"USER_ID"}, new String[] {"USER_ID"}, Join.INNER_JOIN));
		// SDUser is joined on USER_ID = USERID only to filter by user type and status and to
		// supply the e-mail address.
		query.addJoin(new Join("AaaUserRole", "SDUser", new String[] {"USER_ID"}, new String[] {"USERID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("AaaUser", "*"));
		query.addSelectColumn(Column.getColumn("SDUser", "*"));
		query.setCriteria(new Criteria(Column.getColumn("AaaRole", "NAME"), "ModifySolutions", QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("SDUser", "USERTYPE"), "Technician", QueryConstants.EQUAL))
				.and(new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", QueryConstants.EQUAL)));
		// Sorts ascending by first name, and the LinkedHashMap below keeps that order.
		query.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), true));
		DataObject technicians = DataAccessUtil.getInstance().get(query);
		LinkedHashMap<Long, HashMap> result = new LinkedHashMap<Long, HashMap>();
		for (Iterator rows = technicians.getRows("AaaUser"); rows.hasNext();) {
			Row user = (Row) rows.next();
			Long userId = (Long) user.get("USER_ID");
			HashMap details = new HashMap();
			details.put("NAME", user.get("FIRST_NAME"));
			// Takes the e-mail address from the SDUser row of the same user inside the result
			// already fetched, so no further query runs.
			details.put("EMAILID", technicians.getRow("SDUser", new Criteria(Column.getColumn("SDUser", "USERID"), userId, QueryConstants.EQUAL)).get("EMAILID"));
			result.put(userId, details);
		}
		return result;
	}
}

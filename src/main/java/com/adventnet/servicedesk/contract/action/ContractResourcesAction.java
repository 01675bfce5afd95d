/*
 * Answers the page that picks a contract's resources. execute takes the contract id, queries
 * Resources with two left joins, filters and sorts by name, then lets setMSPCriteria narrow the
 * query. The names it finds go to the page.
 */
package com.adventnet.servicedesk.contract.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.contract.form.ContractResourcesForm;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Lists the resources to pick a maintenance contract's resources from, those whose name contains
 * the search string, in request attribute resourceList (names by name). Editions narrow the query
 * in setMSPCriteria; it joins the resource's site account (AccountSiteMapping) and license account
 * (SWLicenseAccountMapping) for them.
 */
public class ContractResourcesAction {
	public ContractResourcesAction() throws Exception {
	}

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		ContractResourcesForm resourcesForm = (ContractResourcesForm) form;
		String contractID = request.getParameter("contractID");
		// The request parameter wins; an absent or empty one falls back to the form's contractID,
		// which may itself be null.
		if (contractID == null || contractID.isEmpty()) {
			contractID = resourcesForm.getContractID();
		}
		List<String> resources = new ArrayList<String>();
		// Only an id of one or more digits runs the query; null, "" or "12a" leave the list empty
		// and the page still gets forward success.
		if (contractID != null && contractID.matches("\\d+")) {
			SelectQuery query = new SelectQueryImpl(Table.getTable("Resources"));
			query.addJoin(new Join("Resources", "AccountSiteMapping", new String[] {"SITEID"}, new String[] {"SITEID"}, Join.LEFT_JOIN));
			query.addJoin(new Join("Resources", "SWLicenseAccountMapping", new String[] {"RESOURCEID"}, new String[] {"RESOURCEID"}, Join.LEFT_JOIN));
			query.addSelectColumn(Column.getColumn("Resources", "*"));
			String search = resourcesForm.getSearchString();
			// A blank or whitespace-only search adds no criteria, so all resources are listed; "
			// disk " searches for "disk".
			if (search != null && !search.trim().isEmpty()) {
				query.setCriteria(new Criteria(Column.getColumn("Resources", "RESOURCENAME"), search.trim(), QueryConstants.CONTAINS, false));
			}
			query.addSortColumn(new SortColumn(Column.getColumn("Resources", "RESOURCENAME"), true));
			// Called after setCriteria and the sort, so an override sees the name filter and can
			// combine its own criteria with it.
			setMSPCriteria(query);
			for (Iterator rows = ResourcesUtil.getInstance().get(query).getRows("Resources"); rows.hasNext();) {
				resources.add((String) ((Row) rows.next()).get("RESOURCENAME"));
			}
		}
		// Set even when the id was rejected, so the page gets back the value it sent.
		request.setAttribute("contractID", contractID);
		request.setAttribute("resourceList", resources);
		return mapping.findForward("success");
	}

	/** Narrows the resources query; the base lists every resource. */
	protected void setMSPCriteria(SelectQuery sq) throws Exception {
	}
}

/*
 * Shows and saves one SLA definition. Each call first checks the HelpdeskConfig role, then loads
 * every service plan, sorted by name, into the servicePlans attribute. With neither button
 * pressed, the form is filled from the stored SLA when an id is given. Otherwise a POST saves it:
 * add builds a new SLADefinition row, update loads the existing one, and the data object passes
 * through getModifiedDOForAdd or getModifiedDOForUpdate before it is written. Every path forwards
 * to slaDef except the two authorization failures.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.setup.form.SLADefForm;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Adds and edits SLAs (role HelpdeskConfig). Without a button the page shows the SLA slaID, if
 * given, and the service plans to choose from; addButton or updateButton (POST only) saves it. Editions change the saved rows through the
 * getModifiedDO hooks.
 */
public class SLADefAction {
	private static final Logger LOGGER = Logger.getLogger(SLADefAction.class.getName());
	/**
	 * Used for every SLA and service plan read and write in this class.
	 */
	protected ResourcesUtil rUtil = ResourcesUtil.getInstance();

	public SLADefAction() throws Exception {
	}

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		if (!ServiceDeskUtil.getInstance().isUserContainsRole("HelpdeskConfig")) {
			return mapping.findForward("AuthError");
		}
		SLADefForm slaForm = (SLADefForm) form;
		Map<Long, String> servicePlans = new LinkedHashMap<Long, String>();
		SelectQueryImpl plans = new SelectQueryImpl(Table.getTable("ServicePlan"));
		plans.addSelectColumn(Column.getColumn("ServicePlan", "*"));
		plans.addSortColumn(new SortColumn(Column.getColumn("ServicePlan", "SERVICEPLANNAME"), true));
		// The plans are loaded before any branch, so the page has the plan choice whether it
		// shows, saves or reports a failure.
		for (Iterator rows = rUtil.get(plans).getRows("ServicePlan"); rows.hasNext();) {
			Row plan = (Row) rows.next();
			servicePlans.put((Long) plan.get("SERVICEPLANID"), (String) plan.get("SERVICEPLANNAME"));
		}
		request.setAttribute("servicePlans", servicePlans);
		Long slaID = slaForm.getSlaID();
		ResourceBundle bundle = ResourcesUtil.getInstance().getResourceBundle(request);
		if (slaForm.getAddButton() == null && slaForm.getUpdateButton() == null) {
			// A missing slaID shows an empty form. An id with no stored row shows the not-found
			// message over an empty form.
			if (slaID != null && !setSLADefFormValues(slaID, slaForm, request)) {
				ServiceDeskUtil.addFailureMessage(request, bundle.getString("sdp.admin.sla.notfound"), false);
			}
			return mapping.findForward("slaDef");
		}
		// Saving is refused for any method but POST, so a button parameter in a GET request never
		// reaches the write code.
		if (!"POST".equalsIgnoreCase(request.getMethod())) {
			return mapping.findForward("AuthError");
		}
		// When both buttons are present, the add branch runs.
		boolean add = slaForm.getAddButton() != null;
		try {
			// A blank name throws into the catch below, so it is reported as an add or update
			// failure with the localized reason appended.
			if (slaForm.getSlaName() == null || slaForm.getSlaName().trim().isEmpty()) {
				throw new ServiceDeskException(bundle.getString("sdp.admin.sla.name.required"));
			}
			DataObject slaDO;
			Row sla;
			if (add) {
				slaDO = rUtil.constructDataObject();
				sla = new Row("SLADefinition");
				slaDO.addRow(sla);
			} else {
				// Update reads the stored row by the form's slaID. If no row matches, the SLA ends
				// in the not-found failure message.
				slaDO = rUtil.get(createSLASelectQuery(slaID));
				sla = slaDO.getFirstRow("SLADefinition");
				if (sla == null) {
					throw new ServiceDeskException(bundle.getString("sdp.admin.sla.notfound"));
				}
			}
			sla.set("SLANAME", slaForm.getSlaName().trim());
			sla.set("DESCRIPTION", slaForm.getDescription());
			sla.set("RESPONSETIME", slaForm.getResponseTime());
			sla.set("RESOLUTIONTIME", slaForm.getResolutionTime());
			if (add) {
				rUtil.add(getModifiedDOForAdd(slaForm, slaDO));
			} else {
				slaDO.updateRow(sla);
				rUtil.update(getModifiedDOForUpdate(slaForm, slaDO));
			}
			// The form takes the row's SLAID, so the page goes on to refer to this SLA.
			slaForm.setSlaID((Long) sla.get("SLAID"));
			ServiceDeskUtil.addSuccessMessage(request, bundle.getString(add ? "sdp.admin.sla.add.success" : "sdp.admin.sla.update.success"));
		} catch (Exception e) {
			// Every failure, including the validation ones above, is logged at INFO and shown with
			// the exception's message after the localized failure text.
			LOGGER.log(Level.INFO, "The SLA was not saved", e);
			ServiceDeskUtil.addFailureMessage(request, bundle.getString(add ? "sdp.admin.sla.add.failure" : "sdp.admin.sla.update.failure") + " " + e.getMessage(), false);
		}
		return mapping.findForward("slaDef");
	}

	/** The rows to add for a new SLA; the SLADefinition row's SLAID is generated on add. */
	protected DataObject getModifiedDOForAdd(SLADefForm slaDefForm, DataObject slaDO) throws Exception {
		return slaDO;
	}

	/** The rows to save for an SLA read with createSLASelectQuery. */
	protected DataObject getModifiedDOForUpdate(SLADefForm slaDefForm, DataObject slaDO) throws Exception {
		return slaDO;
	}

	/** Fills the form from the saved SLA; false when there is none. */
	protected boolean setSLADefFormValues(Long slaID, SLADefForm f, HttpServletRequest request) throws Exception {
		Row sla = rUtil.get(createSLASelectQuery(slaID)).getFirstRow("SLADefinition");
		if (sla == null) {
			return false;
		}
		f.setSlaName((String) sla.get("SLANAME"));
		f.setDescription((String) sla.get("DESCRIPTION"));
		f.setResponseTime((Long) sla.get("RESPONSETIME"));
		f.setResolutionTime((Long) sla.get("RESOLUTIONTIME"));
		return true;
	}

	/** The SLA's rows. */
	protected SelectQueryImpl createSLASelectQuery(Long slaID) {
		// Selects all SLADefinition columns for one SLAID. Both the form fill and the update take
		// the first row of the result.
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("SLADefinition"));
		query.addSelectColumn(Column.getColumn("SLADefinition", "*"));
		query.setCriteria(new Criteria(Column.getColumn("SLADefinition", "SLAID"), slaID, QueryConstants.EQUAL));
		return query;
	}
}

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
import com.adventnet.servicedesk.cmdb.form.AddCIForm;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Adds a CI of a type (parameter ciTypeID, else the form's ciTypeId), for technicians.
 * mode=showForm shows the type's form (request attribute ciInfo, see below); a POST with
 * mode=save adds the CI (with its asset when the type is mapped to Resources), records it in the
 * CI's history and shows it.
 */
public class AddCIAction {

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		if (!ServiceDeskUtil.getInstance().isTechnicianCheck(ServiceDeskUtil.getInstance().getLoggedInUserID(request))) {
			return mapping.findForward("AuthError");
		}
		AddCIForm ciForm = (AddCIForm) form;
		Long typeId = Long.valueOf(request.getParameter("ciTypeID") != null ? request.getParameter("ciTypeID") : ciForm.getCiTypeId());
		SDResourceBundle bundle = new SDResourceBundle(request);
		if ("save".equals(request.getParameter("mode")) && "POST".equals(request.getMethod())) {
			if (ciForm.getCiName() == null || ciForm.getCiName().trim().isEmpty()) {
				ServiceDeskUtil.addFailureMessage(request, bundle.getString("sdp.cmdb.addci.noname"), true);
			} else {
				DataObject data = ResourcesUtil.getInstance().constructDataObject();
				Row ci = new Row("CI");
				ci.set("CINAME", ciForm.getCiName().trim());
				ci.set("CITYPEID", typeId);
				ci.set("SITEID", ciForm.getSiteId());
				ci.set("DESCRIPTION", ciForm.getDescription());
				data.addRow(ci);
				if ("Resources".equals(CMDBUtil.getInstance().getCITypeAttrDOFromCache(typeId).getFirstValue("CIType", "MAPTO"))) {
					Row asset = new Row("Resources");
					asset.set("RESOURCENAME", ci.get("CINAME"));
					asset.set("SITEID", ci.get("SITEID"));
					asset.set("CIID", ci.get("CIID"));
					data.addRow(asset);
				}
				ResourcesUtil.getInstance().add(data);
				Long ciId = (Long) ci.get("CIID");
				CMDBUtil.getInstance().addCIHistory(ciId, "Created", "Added the CI " + ciForm.getCiName().trim()); // No I18N
				request.setAttribute("ciId", ciId);
				ServiceDeskUtil.addSuccessMessage(request, bundle.getString("sdp.cmdb.addci.success"));
				return mapping.findForward("ciSaved");
			}
		}
		request.setAttribute("ciInfo", getCIInfo(request, typeId));
		return mapping.findForward("showForm");
	}

	/**
	 * The form of the type: a Vector whose element 0 holds the type id, its name, its table, the
	 * field labels, their columns, their data types and (index 6) the pick lists, label to values.
	 * Types not mapped to an account form have a Site field.
	 */
	private Vector getCIInfo(HttpServletRequest request, Long typeId) throws Exception {
		DataObject type = CMDBUtil.getInstance().getCITypeAttrDOFromCache(typeId);
		Row typeRow = type.getRow("CIType");
		Vector labels = new Vector();
		Vector columns = new Vector();
		Vector dataTypes = new Vector();
		for (Iterator rows = type.getRows("Attributes"); rows.hasNext();) {
			Row attribute = (Row) rows.next();
			labels.add(attribute.get("ATTRIBUTE"));
			columns.add(attribute.get("COLUMNNAME"));
			dataTypes.add(attribute.get("DATATYPE"));
		}
		Vector properties = new Vector();
		properties.add(typeId);
		properties.add(typeRow.get("TYPENAME"));
		properties.add(typeRow.get("TABLENAME"));
		properties.add(labels);
		properties.add(columns);
		properties.add(dataTypes);
		properties.add(new LinkedHashMap());
		Vector ciInfo = new Vector();
		ciInfo.add(properties);
		String othermapto = (String) typeRow.get("OTHERMAPTO");
		updateAdditionalAttributes(request, ciInfo, !"Account".equals(othermapto), othermapto);
		return ciInfo;
	}

	/** Adds the pick lists of the form's extra fields: the Site field lists every site. */
	protected void updateAdditionalAttributes(HttpServletRequest request, Vector ciInfo, boolean addSite, String othermapto) throws Exception {
		if (addSite) {
			SelectQuery query = new SelectQueryImpl(Table.getTable("SiteDefinition"));
			query.addJoin(new Join("SiteDefinition", "SDOrganization", new String[] {"SITEID"}, new String[] {"ORG_ID"}, Join.INNER_JOIN));
			query.addSelectColumn(Column.getColumn("SDOrganization", "*"));
			Map sites = ServiceDeskUtil.getInstance().getAsHashtable(DataAccessUtil.getInstance().get(query), "SDOrganization", "ORG_ID", "NAME");
			((Map) ((Vector) ciInfo.get(0)).get(6)).put(new SDResourceBundle(request).getString("sdp.requests.common.site"), sites);
		}
	}
}

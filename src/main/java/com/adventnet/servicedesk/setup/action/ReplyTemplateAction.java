/*
 * Chooses a page from the mode request parameter. new and edit build the template form; any other
 * value, or no mode, lists the templates. The form always receives the placeholder entries built
 * from PLACEHOLDERS, with labels localized through the request's bundle. Edit also looks up one
 * template by the id parameter and exposes its name and content. The list reads every
 * ReplyTemplate row into a map from template id to template name.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Reply templates: the list, and for mode=new or mode=edit (template id) the template form with the
 * placeholders a reply may use (request attribute replyCustomizationList).
 */
public class ReplyTemplateAction {
	/**
	 * Each pair is the token a reply may contain and the bundle key of its label. The order here
	 * is the order of the entries handed to the form.
	 */
	private static final String[][] PLACEHOLDERS = {{"$RequesterName", "sdp.admin.replytemplate.requestername"},
			{"$RequestId", "sdp.admin.replytemplate.requestid"}, {"$Subject", "sdp.admin.replytemplate.subject"},
			{"$TechnicianName", "sdp.admin.replytemplate.technicianname"}};

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		ResourceBundle bundle = ResourcesUtil.getInstance().getResourceBundle(request);
		request.setAttribute("tabName", bundle.getString("sdp.header.admin"));
		String mode = request.getParameter("mode");
		if ("new".equals(mode) || "edit".equals(mode)) {
			ArrayList<CommonListForm> placeholders = new ArrayList<CommonListForm>();
			for (String[] placeholder : PLACEHOLDERS) {
				CommonListForm entry = new CommonListForm();
				entry.setId(placeholder[0]);
				entry.setName(bundle.getString(placeholder[1]));
				placeholders.add(entry);
			}
			request.setAttribute("replyCustomizationList", placeholders);
			if ("edit".equals(mode)) {
				Row template = DataAccessUtil.getInstance().get("ReplyTemplate",
						new Criteria(Column.getColumn("ReplyTemplate", "TEMPLATEID"), request.getParameter("id"), QueryConstants.EQUAL)).getRow("ReplyTemplate");
				// An id with no matching row sets neither attribute, so the form opens blank
				// instead of failing.
				if (template != null) {
					request.setAttribute("templateName", template.get("TEMPLATENAME"));
					request.setAttribute("templateContent", template.get("CONTENT"));
				}
			}
			return mapping.findForward("replyTemplateForm");
		}
		// A LinkedHashMap keeps the templates in the order the rows were returned, which is the
		// order the list page receives them.
		Map<Object, Object> templates = new LinkedHashMap<Object, Object>();
		for (Iterator rows = DataAccessUtil.getInstance().get("ReplyTemplate", null).getRows("ReplyTemplate"); rows.hasNext();) {
			Row row = (Row) rows.next();
			templates.put(row.get("TEMPLATEID"), row.get("TEMPLATENAME"));
		}
		request.setAttribute("templates", templates);
		return mapping.findForward("replyTemplateList");
	}
}

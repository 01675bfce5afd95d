/*
 * Loads the organization's SDOrganization row and, when asked, writes the submitted name and
 * description back through ResourcesUtil. It then refills the form from that same row before
 * forwarding to orgPage, so the page shows the stored values whether or not a save happened.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.form.OrgDefForm;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The organization details page: shows the organization's name and description and, when the
 * update button was pressed, saves them (a blank name keeps the old one).
 */
public class OrgDefAction {

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		OrgDefForm orgForm = (OrgDefForm) form;
		ResourceBundle bundle = ResourcesUtil.getInstance().getResourceBundle(request);
		request.setAttribute("tabName", bundle.getString("sdp.header.admin"));
		DataObject organization = ServiceDeskUtil.getInstance().getOrganizationDO();
		Row row = organization.getRow("SDOrganization");
		String name = orgForm.getOrganizationName();
		// A save needs the update button and a name with text after trimming. A name of only
		// spaces skips the whole save, so a changed description is not stored either.
		if (orgForm.getUpdateButton() != null && name != null && !name.trim().isEmpty()) {
			row.set("NAME", name.trim());
			row.set("DESCRIPTION", orgForm.getOrganizationDesc());
			organization.updateRow(row);
			ResourcesUtil.getInstance().update(organization);
			ServiceDeskUtil.addSuccessMessage(request, bundle.getString("sdp.admin.org.save.success"));
		}
		// The values are read back from the row, so after a save the page shows the trimmed name
		// rather than the raw input.
		orgForm.setOrganizationName((String) row.get("NAME"));
		orgForm.setOrganizationDesc((String) row.get("DESCRIPTION"));
		return mapping.findForward("orgPage");
	}
}

/*
 * Adds an account-name placeholder to the reply template editor. After the parent has built the
 * page, new and edit modes get a "$AccountName" entry with a localized label. It is inserted into
 * the request's replyCustomizationList, while the parent's forward is returned unchanged.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MSPReplyTemplateAction extends ReplyTemplateAction {

	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		String mode = request.getParameter("mode");
		request.getParameter("id");
		ActionForward forward  = super.execute(mapping, form, request, response);
		ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(request);
		if (mode !=null && (mode.equals("new") || mode.equals("edit"))){
			ArrayList configList = (ArrayList)request.getAttribute("replyCustomizationList");
			CommonListForm clf = new CommonListForm();
			clf.setId("$AccountName");
			clf.setName(bnd.getString("sdp.msp.admin.leftpanel.helpdesk.account"));
			// Inserting at index 1 places the entry second. The list must already hold at least
			// one item, since ArrayList.add throws IndexOutOfBoundsException on an empty list.
			configList.add(1,clf);
		}
		return forward;
	}

}

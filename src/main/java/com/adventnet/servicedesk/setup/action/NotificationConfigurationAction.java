/*
 * Edits one notification template, keyed by the form's notification type. execute loads the
 * NotificationContent rows of that type. On mode=update it saves the form's subject and content
 * into the first of them. It then copies that row back into the form, passing the content through
 * getModifiedContentForMSP. Saving before reading means the page redisplays what was just stored.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.form.NotificationConfigurationForm;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A notification template: shows the subject and content of the form's notification type and,
 * with mode=update, saves the form's subject and content into it.
 */
public class NotificationConfigurationAction {

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		NotificationConfigurationForm notifForm = (NotificationConfigurationForm) form;
		ResourceBundle bundle = ResourcesUtil.getInstance().getResourceBundle(request);
		request.setAttribute("tabName", bundle.getString("sdp.header.admin"));
		DataObject configuration = getNotificationConfiguration(notifForm.getNotifType());
		if ("update".equals(request.getParameter("mode"))) {
			updateNotificationContentForMSP(configuration, notifForm.getSubject(), notifForm.getContent());
			ServiceDeskUtil.addSuccessMessage(request, bundle.getString("sdp.admin.notification.save.success"));
		}
		// With no row for the type, the form's subject and content stay as they arrived. A null
		// CONTENT is passed on as null without going through getModifiedContentForMSP.
		Row row = configuration.getRow("NotificationContent");
		if (row != null) {
			String content = (String) row.get("CONTENT");
			notifForm.setSubject((String) row.get("SUBJECT"));
			notifForm.setContent(content == null ? null : getModifiedContentForMSP(content, notifForm.getNotifType()));
		}
		return mapping.findForward("notifConfig");
	}

	/** The NotificationContent rows of the type. */
	protected DataObject getNotificationConfiguration(String notifyType) throws Exception {
		// This query has no account filter, so every row of the type comes back, including
		// per-account copies.
		return DataAccessUtil.getInstance().get("NotificationContent",
				new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), notifyType, QueryConstants.EQUAL));
	}

	/** The template text as shown; unchanged here. */
	protected String getModifiedContentForMSP(String content, String notifType) throws Exception {
		// The method is protected, so a subclass can reshape the shown text; here the content is
		// returned as is.
		return content;
	}

	/** Saves the subject and content into the first template row. */
	protected void updateNotificationContentForMSP(DataObject dObject, String subject, String content) throws Exception {
		// getRow takes only the first row, so with several rows of one type the rest stay
		// unchanged; with none, nothing is written or stored.
		Row row = dObject.getRow("NotificationContent");
		if (row != null) {
			row.set("SUBJECT", subject);
			row.set("CONTENT", content);
			dObject.updateRow(row);
			ResourcesUtil.getInstance().update(dObject);
		}
	}
}

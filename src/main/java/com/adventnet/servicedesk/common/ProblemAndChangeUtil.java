package com.adventnet.servicedesk.common;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.mailutils.OutgoingMailBuilder;

/**
 * Problems and changes: their notifications. getInstance() hands out the MSP edition's instance.
 */
public class ProblemAndChangeUtil {
	protected ProblemAndChangeUtil() {
	}

	public static synchronized ProblemAndChangeUtil getInstance() throws Exception {
		return MSPProblemAndChangeUtil.getInstance();
	}

	/**
	 * Records and mails a notification of the module's item (here a problem) to the comma-separated
	 * addresses, with the CC addresses (null for none), in the mode (mail, or "SMS"); returns its
	 * id. title is the notification's title, subject its text. A problem's mail is sent for the
	 * problem's account.
	 */
	public Long sendNotification(Long problemId, String toAddress, String title, String subject, Long senderId, String ccAddress,
			String notType, String module, String mode) throws Exception {
		DataObject notification = ResourcesUtil.getInstance().constructDataObject();
		Row row = new Row("Notification");
		row.set("MODULE", module);
		row.set("ENTITYID", problemId);
		row.set("NOTIFICATIONTYPE", notType);
		row.set("NOTIFYMODE", mode);
		row.set("SENDERID", senderId);
		row.set("TOADDRESS", toAddress);
		row.set("CCADDRESS", ccAddress);
		row.set("TITLE", title);
		row.set("DESCRIPTION", subject);
		row.set("SENTTIME", System.currentTimeMillis());
		notification.addRow(row);
		ResourcesUtil.getInstance().add(notification);
		Long accountId = "Problem".equals(module) ? (Long) DBUtilities.getInstance().getResultObject("ProblemAccountMapping",
				new Criteria(Column.getColumn("ProblemAccountMapping", "PROBLEMID"), problemId, QueryConstants.EQUAL), "ACCOUNTID") : null;
		NotificationFactory.getInstance().sendMail(new OutgoingMailBuilder().setToAddress(toAddress).setCcAddress(ccAddress).setTitle(title)
				.setDescription(subject).setAccountId(accountId).build());
		return (Long) row.get("NOTIFICATIONID");
	}
}

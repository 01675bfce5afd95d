package com.adventnet.servicedesk.common;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;

/**
 * Problems and changes: their notifications.
 */
public class ProblemAndChangeUtil {
	private static ProblemAndChangeUtil util;

	protected ProblemAndChangeUtil() {
	}

	public static synchronized ProblemAndChangeUtil getInstance() throws Exception {
		if (util == null) {
			util = new ProblemAndChangeUtil();
		}
		return util;
	}

	/**
	 * Records a notification of the module's item (here a problem) to the comma-separated
	 * addresses, with the CC addresses (null for none), in the mode (mail, or "SMS"); returns its
	 * id. title is the notification's title, subject its text.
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
		return (Long) row.get("NOTIFICATIONID");
	}
}

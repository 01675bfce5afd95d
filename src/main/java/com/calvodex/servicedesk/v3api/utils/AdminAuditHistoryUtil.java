package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.FieldDiff;

import java.util.List;
import java.util.Map;

/**
 * The audit trail of changes to the admin settings (AdminAuditHistory and its diff rows).
 */
public class AdminAuditHistoryUtil {
	private static AdminAuditHistoryUtil util;

	private AdminAuditHistoryUtil() {
	}

	public static synchronized AdminAuditHistoryUtil getInstance() {
		if (util == null) {
			util = new AdminAuditHistoryUtil();
		}
		return util;
	}

	/**
	 * Records a change of a setting by the current user: params "module", "entityId" and
	 * "operation" (add, edit, ...), the changed fields, and an optional description. A change
	 * without changed fields is not recorded.
	 */
	public void populateAdminAuditHistory(List<FieldDiff> fieldDiffs, String description, Map<String, Object> params) throws Exception {
		if (fieldDiffs == null || fieldDiffs.isEmpty()) {
			return;
		}
		DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
		Row audit = new Row("AdminAuditHistory");
		audit.set("MODULE", params.get("module"));
		audit.set("ENTITYID", params.get("entityId"));
		audit.set("OPERATION", params.get("operation"));
		audit.set("DESCRIPTION", description);
		audit.set("OPERATIONOWNERID", ServiceDeskUtil.getInstance().getUserIdFromAPIContext());
		audit.set("OPERATIONTIME", System.currentTimeMillis());
		dataObject.addRow(audit);
		for (FieldDiff diff : fieldDiffs) {
			Row diffRow = new Row("AdminAuditHistoryDiff");
			diffRow.set("AUDITID", audit.get("AUDITID"));
			diffRow.set("FIELDNAME", diff.getFieldName());
			diffRow.set("PREV_VALUE", diff.getPreviousValue() == null ? null : diff.getPreviousValue().toString());
			diffRow.set("CURRENT_VALUE", diff.getCurrentValue() == null ? null : diff.getCurrentValue().toString());
			dataObject.addRow(diffRow);
		}
		ResourcesUtil.getInstance().add(dataObject);
	}
}

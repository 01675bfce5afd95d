package com.adventnet.servicedesk.kbase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Attachments of records (the Attachment table, linked to their record).
 */
public class AttachmentUtil {
	protected AttachmentUtil() {
	}

	/** The MSP edition's attachments. */
	public static AttachmentUtil getInstance() {
		return MSPAttachmentUtil.getInstance();
	}

	/** Keeps the record's attachments named by the attId parameters and deletes the others. */
	public void saveAttachments(String entityPluralName, Long entityId, HttpServletRequest request) throws Exception {
		NavigationInfo navigationInfo = SDPAPIUtil.getNavigationInfo("/" + entityPluralName + "/" + entityId + "/attachments");
		EntityBeanObject bean = EntityBeanUtil.getTempObject(navigationInfo.getParentEntity(), navigationInfo.getParentId());
		String[] kept = request == null ? null : request.getParameterValues("attId");
		List<String> keptIds = kept == null ? new ArrayList<String>() : Arrays.asList(kept);
		List<Long> deleted = new ArrayList<Long>();
		for (Object attachment : bean.optJSONArray(navigationInfo.getRefField(), new JSONArray())) {
			Long id = ((JSONObject) attachment).getLong("id");
			if (!keptIds.contains(id.toString())) {
				deleted.add(id);
			}
		}
		if (!deleted.isEmpty()) {
			SDPAPIUtil.invokeBulkOperation("attachment", deleted.toArray(new Long[0]), EntityOperation.DELETE, null, navigationInfo, null, null, false, false,
					null, null, null, false, false, null, false, Boolean.TRUE);
		}
	}

	/** Deletes the attachment (and its link to its record); returns the reply's message. */
	public String deleteAttachments(Long attachId, Boolean isCommonAttachment) throws Exception {
		int deleted = DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("Attachment", "ATTACHMENTID"), attachId, QueryConstants.EQUAL));
		return SDPAPIUtil.getI18NString(deleted > 0 ? "sdp.api.deleted" : "sdp.api.resource.notfound");
	}

	/** Whether attachments of the module's records have a visibility status. */
	public boolean isVisibilityStatusAvailableModule(String module) throws Exception {
		return false;
	}

	/** Whether the caller may see the attachments hidden by their visibility status. */
	public boolean canUserViewRestrictedAttachments(APIRequest apiRequest) throws Exception {
		return true;
	}
}

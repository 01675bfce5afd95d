/*
 * Filters and reshapes the attachments of a parent record according to whether the parent's module
 * supports a visibility status. Reads go through isShown, which drops hidden attachments for users
 * who may not view restricted ones, and then through shown, which copies the record and strips
 * visibility_status where the module lacks it. add and update strip the same field from their
 * input. Account parents take their list from MSPAssetAttachmentUtil instead of the inherited
 * query, and delete and save hand off to AttachmentUtil.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.servicedesk.asset.util.MSPAssetAttachmentUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityHandler;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The attachments of a record. Where the parent's module has a visibility status, hidden
 * attachments are restricted to the users that AttachmentUtil allows; elsewhere the status is
 * neither shown nor taken. POST .../attachments/save keeps the attachments named by the attId
 * parameters (with their visibility_status) and deletes the others.
 */
public class AttachmentHandler extends EntityHandler {
	public AttachmentHandler(Entity entity) {
		super(entity);
	}

	/**
	 * Every method here goes through this. It presumes the attachments are reached under a parent
	 * record, since for a path of one entity getParentEntity returns null.
	 */
	private static String module(APIRequest apiRequest) {
		return apiRequest.navigationInfo.getParentEntity().getName();
	}

	/**
	 * The checks run in order, so the user check runs only for a hidden attachment in a module
	 * that has the status; a missing visibility_status counts as visible.
	 */
	private static boolean isShown(APIRequest apiRequest, JSONObject attachment) throws Exception {
		return attachment.optBoolean("visibility_status", true) || !AttachmentUtil.getInstance().isVisibilityStatusAvailableModule(module(apiRequest))
				|| AttachmentUtil.getInstance().canUserViewRestrictedAttachments(apiRequest);
	}

	private static JSONObject shown(APIRequest apiRequest, JSONObject attachment) throws Exception {
		// Copies the keys into a new object so that removing visibility_status leaves the record
		// passed in unchanged.
		JSONObject copy = new JSONObject(attachment, JSONObject.getNames(attachment));
		if (!AttachmentUtil.getInstance().isVisibilityStatusAvailableModule(module(apiRequest))) {
			copy.remove("visibility_status");
		}
		return copy;
	}

	protected JSONArray getAll(APIRequest apiRequest) throws Exception {
		// An account's attachments are looked up by the parent account's id; every other module
		// uses the inherited list.
		JSONArray attachments = "account".equals(module(apiRequest))
				? MSPAssetAttachmentUtil.getInstance().getAccountAttachments(apiRequest.navigationInfo.getParentId()) : super.getAll(apiRequest);
		JSONArray shown = new JSONArray();
		// Hidden entries are silently left out, so the list can be shorter than what is stored,
		// whereas get throws 4002 for a hidden one.
		for (Object attachment : attachments) {
			if (isShown(apiRequest, (JSONObject) attachment)) {
				shown.put(shown(apiRequest, (JSONObject) attachment));
			}
		}
		return shown;
	}

	protected EntityBeanObject get(APIRequest apiRequest) throws Exception {
		EntityBeanObject attachment = super.get(apiRequest);
		if (!isShown(apiRequest, attachment)) {
			throw new SDPAPIException("sdp.api.not.allowed", 4002, null);
		}
		// The response is a new bean built from the stripped copy, not the bean the superclass
		// returned.
		return new EntityBeanObject(shown(apiRequest, attachment));
	}

	public EntityBeanObject add(APIRequest apiRequest, EntityBeanObject input) throws Exception {
		if (!AttachmentUtil.getInstance().isVisibilityStatusAvailableModule(module(apiRequest))) {
			// Removing the field before the inherited add means a caller cannot set visibility in
			// a module without it.
			input.remove("visibility_status");
		}
		return super.add(apiRequest, input);
	}

	public EntityBeanObject update(APIRequest apiRequest, EntityBeanObject input) throws Exception {
		if (!AttachmentUtil.getInstance().isVisibilityStatusAvailableModule(module(apiRequest))) {
			input.remove("visibility_status");
		}
		return super.update(apiRequest, input);
	}

	/** Deletes through AttachmentUtil; the attachments of an account are its common ones. */
	public String delete(APIRequest apiRequest) throws Exception {
		// fetch runs on the full path first, so the attachment is looked up under its parent
		// before AttachmentUtil deletes it by entityId.
		fetch(apiRequest.navigationInfo);
		return AttachmentUtil.getInstance().deleteAttachments(apiRequest.entityId, "account".equals(module(apiRequest)));
	}

	protected APIResult invokeConvenienceOperation(APIRequest apiRequest) throws Exception {
		// save is handled only as a POST to the list path, with no attachment id. The result is
		// the refreshed list, filtered by getAll; any other combination falls through to the
		// superclass.
		if ("save".equals(apiRequest.convenienceOperationName) && apiRequest.operation == EntityOperation.ADD && apiRequest.entityId == null) {
			AttachmentUtil.getInstance().saveAttachments(apiRequest.navigationInfo.getParentEntity().getPluralName(),
					apiRequest.navigationInfo.getParentId(), apiRequest.httpRequest);
			return new APIResult(entity.getPluralName(), getAll(apiRequest));
		}
		return super.invokeConvenienceOperation(apiRequest);
	}
}

/*
 * Manages attachments for account-related entities. saveAttachments reads the parent entity's
 * current attachment list. It turns the submitted attachment ids into one bulk update that carries
 * a visibility flag for each id, and it bulk-deletes every previously attached id that was not
 * submitted. deleteAttachments wraps the inherited delete and clears the account attachment cache
 * when a common attachment belonged to an account. The remaining methods decide which modules
 * support a visibility flag and whether a user may see restricted attachments, based on roles and
 * the current API operation.
 */
package com.adventnet.servicedesk.kbase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.asset.util.MSPAssetAttachmentUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPAttachmentUtil extends AttachmentUtil {

	private static Logger logger = Logger.getLogger(MSPAttachmentUtil.class.getName());
	/**
	 * The holder class is initialised on the first getInstance call. If the constructor throws,
	 * the error is only logged and instance stays null.
	 */
	private static class ObjectHolder {
		// Lazy loading. Instance creation is postponed until getInstance() is first called
		public static MSPAttachmentUtil instance;
		
		static {
			try {
				ObjectHolder.instance = new MSPAttachmentUtil();
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Unable to instantiate class for MSPAttachmentUtil:", e);
			}
		}
	}

	/**
	 * Returns null when construction inside the holder failed.
	 */
	public static MSPAttachmentUtil getInstance() {
		return ObjectHolder.instance;
	}

	private static HashMap<String, String> restrictedBaseTableForModules = new HashMap<String, String>();
	static {
		restrictedBaseTableForModules.put("Account", "AccountAttachments");
		restrictedBaseTableForModules.put("AccContDetail", "AccContAttachment");
	}

	/**
	 * Names are stored in lower case, and the contains lookup in isVisibilityStatusAvailableModule
	 * is case-sensitive, so "Account" is not matched.
	 */
	private static ArrayList<String> visibilityStatusAllowedEntities = new ArrayList<String>();
	static {
		visibilityStatusAllowedEntities.add("account");
		visibilityStatusAllowedEntities.add("accountcontract");
		visibilityStatusAllowedEntities.add("subaccount");
	}

	/**
	 * Convenience form with no id-to-visibility map and a fresh transient map.
	 */
	public void saveAttachments(String entityPluralName, Long entityId, HttpServletRequest request) throws Exception {
		saveAttachments(entityPluralName, entityId, request, null, new HashMap());
	}

	/**
	 * Submitted ids come from the request's attId parameters and from attIdVsVisibilityStatusMap.
	 * Every previously attached id that appears in neither source is deleted.
	 */
	public void saveAttachments(String entityPluralName, Long entityId, HttpServletRequest request,
			HashMap<Long, Boolean> attIdVsVisibilityStatusMap, HashMap transientObj) throws Exception {
		NavigationInfo navigationInfo = SDPAPIUtil.getNavigationInfo("/" + entityPluralName + "/" + entityId + "/attachments");
		EntityBeanObject beanObject = EntityBeanUtil.getTempObject(navigationInfo.getParentEntity(),
				navigationInfo.getParentId());
		// Starts as every id currently attached. Each submitted id is removed from it, so what
		// remains is the set to delete.
		ArrayList<Long> existingIds = new ArrayList<Long>();
		JSONArray attArray = new JSONArray();
		// A missing or JSON-null reference field is treated as having no attachments.
		if (beanObject.has(navigationInfo.getRefField()) && !beanObject.isNull(navigationInfo.getRefField())) {
			attArray = beanObject.getJSONArray(navigationInfo.getRefField());
		}
		if (!attArray.isEmpty()) {
			for (Object attObj : attArray) {
				existingIds.add(Long.valueOf(((JSONObject) attObj).get("id").toString()));
			}
		}
		JSONArray attachArray = new JSONArray();
		if(request!=null){
			// attId and visibility_status are paired by index. For example, attId=[10,11] with
			// visibility_status=["false"] gives 10 hidden and 11 visible.
			String[] attIDs = request.getParameterValues("attId");
			if(attIDs!=null){
				String[] visibility_status = request.getParameterValues("visibility_status");
				for (int i = 0; i < attIDs.length; i++) {
					JSONObject attach = new JSONObject();
					Long attID = Long.valueOf(attIDs[i]);
					Boolean status = true;
					// visibility defaults to true when no status was sent for this attachment
					if(visibility_status != null && i < visibility_status.length && "false".equalsIgnoreCase(visibility_status[i])){
						status = false;
					}
					attach.put("id", attID);
					attach.put("visibility_status", status);
					attachArray.put(attach);
					// attID is a Long, so List.remove(Object) runs and removes by value, not by
					// index.
					existingIds.remove(attID);
				}
			}
		}
		// Map entries are appended after the request ids, so an id present in both sources is sent
		// twice in the update array.
		if (attIdVsVisibilityStatusMap != null && !attIdVsVisibilityStatusMap.isEmpty()) {
			for(Map.Entry<Long, Boolean> entry : attIdVsVisibilityStatusMap.entrySet()) {
				Long attId = entry.getKey();
				boolean visibility_status = entry.getValue();
				JSONObject attach = new JSONObject();
				attach.put("id", attId);
				attach.put("visibility_status", visibility_status);
				attachArray.put(attach);
				existingIds.remove(attId);
			}
		}
		// The update runs only when some id was submitted. The parent bean is passed both through
		// the transient map and through navigationInfo, and a null transient map is replaced with
		// a new one.
		if(!attachArray.isEmpty()) {		
			beanObject.put(navigationInfo.getRefField(), attArray);
			
			if(transientObj == null)
				transientObj = new HashMap<String, Object>();
			
			transientObj.put("parentBean", beanObject);
			
			navigationInfo.setParentBean(beanObject);
			SDPAPIUtil.invokeBulkOperation("attachment", null, EntityOperation.UPDATE, attachArray, navigationInfo, null, null, false, false, null, null, null, false, false, transientObj, false, Boolean.FALSE);
		}
		// The delete runs even when no update was made. For example, existing [10,11,12] with
		// submitted [10,11] deletes 12, and an empty submission deletes all three.
		if (!existingIds.isEmpty()) {
			Long[] idsArray = new Long[existingIds.size()];
			idsArray = existingIds.toArray(idsArray);
			SDPAPIUtil.invokeBulkOperation("attachment", idsArray, EntityOperation.DELETE, null, navigationInfo, null, null, false, false, null, null, null, false, false, null, false, Boolean.FALSE);
		}
	}
	
	@Override
	public String deleteAttachments(Long attachId, Boolean isCommonAttachment) throws Exception {
		// The account lookup is evaluated before the inherited delete runs.
		Boolean isAccGlobalAtt = isAccountAttachment(attachId.toString()) && isCommonAttachment;
		String returnValue = super.deleteAttachments(attachId, isCommonAttachment);
		if(isAccGlobalAtt) {
			MSPAssetAttachmentUtil.getInstance().deleteAccountAttachmentCache();
		}
		return returnValue;
	}
	
	/**
	 * Returns true when AccountAttachments holds a row whose ATTACHMENTID equals id.
	 */
	public Boolean isAccountAttachment(String id) throws Exception {
		Boolean toReturnBoolean = false;
		Criteria cri = new Criteria(Column.getColumn("AccountAttachments", "ATTACHMENTID"), id, QueryConstants.EQUAL);
		Object attId = DBUtilities.getInstance().getResultObject("AccountAttachments", cri, "ATTACHMENTID");
		if (attId != null) {
			toReturnBoolean = true;
		}
		return toReturnBoolean;
	}

	public boolean isVisibilityStatusAvailableModule(String module) throws Exception {
		return visibilityStatusAllowedEntities.contains(module);
	}

	/**
	 * account and subaccount need the ViewAccounts role, and accountcontract needs
	 * AddBillingContract, both matched ignoring case. Every other module returns true.
	 */
	public boolean canUserViewRestrictedAttachments(String module, Long userId) throws Exception{
		if ("account".equalsIgnoreCase(module) || "subaccount".equalsIgnoreCase(module)) {
			return ServiceDeskUtil.getInstance().isUserContainsRole("ViewAccounts", userId);
		} else if ("accountcontract".equalsIgnoreCase(module)){
			return ServiceDeskUtil.getInstance().isUserContainsRole("AddBillingContract", userId);
		}
		return true;
	}

	public boolean canUserViewRestrictedAttachments(APIRequest apiRequest) throws Exception {
		String entityName = apiRequest.navigationInfo.getParentEntity().getName();
		boolean returnValue = canUserViewRestrictedAttachments(entityName, apiRequest.userId);
		// For an account, the get_conffields and info convenience operations are refused even when
		// the user has the role. Subaccounts are not affected.
		if (returnValue && "account".equalsIgnoreCase(entityName)
				&& APIContext.getURIContext() != null && (
				"get_conffields".equals(APIContext.getURIContext().convenienceOperationName)
						|| "info".equals(APIContext.getURIContext().convenienceOperationName))){
			returnValue = false;
		}
		return returnValue;
	}
}

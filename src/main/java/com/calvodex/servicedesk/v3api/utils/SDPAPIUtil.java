package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;

import java.util.HashMap;
import java.util.MissingResourceException;

import javax.servlet.http.HttpServletRequest;
import javax.transaction.Status;
import javax.transaction.UserTransaction;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs v3 API calls, from HTTP (APIServlet) or from the application itself, and the messages of
 * their replies.
 */
public class SDPAPIUtil {
	private SDPAPIUtil() {
	}

	/** The message of the key for the current user, or the key itself when the bundle lacks it. */
	public static String getI18NString(String key) {
		return getI18NString(key, key);
	}

	public static String getI18NString(String key, String defaultValue) {
		try {
			return new SDResourceBundle(ServiceDeskUtil.getInstance().getUserIdFromAPIContext()).getString(key);
		} catch (MissingResourceException e) {
			return defaultValue;
		}
	}

	public static NavigationInfo getNavigationInfo(String path) throws SDPAPIException {
		return NavigationInfo.parse(path);
	}

	/**
	 * Runs the call on the handler of its entity as the current API call, in a transaction of its
	 * own when it writes and none is running.
	 */
	public static APIRequest execute(APIRequest apiRequest) throws Exception {
		APIRequest previous = APIContext.getAPIRequest();
		UserTransaction transaction = ResourcesUtil.getInstance().getUserTransaction();
		boolean own = apiRequest.operation != EntityOperation.GET && apiRequest.operation != EntityOperation.GET_ALL
				&& transaction.getStatus() != Status.STATUS_ACTIVE;
		APIContext.setAPIRequest(apiRequest);
		try {
			if (own) {
				transaction.begin();
			}
			apiRequest.result = apiRequest.entity.getHandler().process(apiRequest);
			if (own) {
				transaction.commit();
			}
			return apiRequest;
		} catch (Exception e) {
			if (own && transaction.getStatus() == Status.STATUS_ACTIVE) {
				transaction.rollback();
			}
			throw e;
		} finally {
			APIContext.setAPIRequest(previous);
		}
	}

	private static APIRequest newRequest(NavigationInfo navigationInfo, EntityOperation operation, JSONObject input, ListInfo listInfo,
			HttpServletRequest httpRequest, Long userId, boolean skipAuthorization, boolean skipValidation, boolean skipHistory, HashMap transientObj) {
		JSONObject inputJSON = input == null ? new JSONObject() : new JSONObject(input.toString());
		if (listInfo != null) {
			inputJSON.put("list_info", listInfo.getListInfo());
		}
		APIRequest current = APIContext.getAPIRequest();
		APIRequest apiRequest = new APIRequest(navigationInfo, operation, new InputData(inputJSON),
				userId != null ? userId : ServiceDeskUtil.getInstance().getUserIdFromAPIContext());
		apiRequest.httpRequest = httpRequest != null ? httpRequest : current != null ? current.httpRequest : null;
		apiRequest.skipAuthorization = skipAuthorization;
		apiRequest.skipValidation = skipValidation;
		apiRequest.skipHistory = skipHistory;
		if (transientObj != null) {
			apiRequest.transientObj = transientObj;
		}
		return apiRequest;
	}

	private static APIRequest run(APIRequest apiRequest, boolean throwOnFailure) throws Exception {
		try {
			return execute(apiRequest);
		} catch (SDPAPIException e) {
			if (throwOnFailure) {
				throw e;
			}
			apiRequest.result = new APIResult(apiRequest.entity.getName(), null);
			apiRequest.result.addMessage(e.getStatusCode(), getI18NString(e.getMessage()), e.getFieldName(), apiRequest.entityId, true);
			return apiRequest;
		}
	}

	/**
	 * One call on a record (or the list) of the entity; the path is the entity's own when no
	 * navigation is given. A GET with includeChildren adds the records of the child entities.
	 * Refusals are thrown, or with throwOnFailure false kept in the call's result.
	 */
	public static APIRequest invokeAPICall(String entityName, Long entityId, EntityOperation operation, JSONObject inputData, NavigationInfo navigationInfo,
			ListInfo listInfo, HttpServletRequest httpRequest, boolean skipAuthorization, boolean skipValidation, boolean skipHistory, Long userId,
			boolean includeChildren, HashMap transientObj, boolean throwOnFailure) throws Exception {
		NavigationInfo path = navigationInfo != null ? navigationInfo
				: getNavigationInfo("/" + Entity.getByName(entityName).getPluralName() + (entityId == null ? "" : "/" + entityId));
		APIRequest apiRequest = run(newRequest(path, operation, inputData, listInfo, httpRequest, userId, skipAuthorization, skipValidation,
				skipHistory, transientObj), throwOnFailure);
		if (includeChildren && operation == EntityOperation.GET && !apiRequest.result.isFailed()) {
			apiRequest.result = new APIResult(entityName, EntityBeanUtil.getTempObject(apiRequest.entity, apiRequest.entityId));
		}
		return apiRequest;
	}

	/**
	 * The operation on several records of the entity under the navigation's parent record: the
	 * records of ids (DELETE) or of the input array (each with its "id" for UPDATE), each input
	 * merged over commonInput. A convenienceOperationName runs that operation on each record.
	 * Refusals are thrown when throwOnFailure is true, else kept in the result (the remaining
	 * records are still done unless stopOnFailure).
	 */
	public static APIResult invokeBulkOperation(String entityName, Long[] ids, EntityOperation operation, JSONArray inputArray, NavigationInfo navigationInfo,
			ListInfo listInfo, HttpServletRequest httpRequest, boolean skipAuthorization, boolean skipValidation, Long userId, JSONObject commonInput,
			String convenienceOperationName, boolean skipHistory, boolean stopOnFailure, HashMap transientObj, boolean includeChildren,
			Boolean throwOnFailure) throws Exception {
		Entity entity = Entity.getByName(entityName);
		JSONArray done = new JSONArray();
		APIResult result = new APIResult(entity.getPluralName(), done);
		int count = ids != null ? ids.length : inputArray.length();
		for (int i = 0; i < count; i++) {
			JSONObject record = new JSONObject(commonInput == null ? "{}" : commonInput.toString());
			if (ids == null) {
				JSONObject item = inputArray.getJSONObject(i);
				for (String key : item.keySet()) {
					record.put(key, item.get(key));
				}
			}
			Long id = ids != null ? ids[i] : record.has("id") ? record.getLong("id") : null;
			NavigationInfo path = navigationInfo.forRecord(id);
			APIRequest apiRequest = newRequest(path, operation, new JSONObject().put(entityName, record), listInfo, httpRequest, userId,
					skipAuthorization, skipValidation, skipHistory, transientObj);
			apiRequest.convenienceOperationName = convenienceOperationName;
			run(apiRequest, Boolean.TRUE.equals(throwOnFailure));
			if (apiRequest.result.isFailed()) {
				result.addMessages(apiRequest.result);
				if (stopOnFailure) {
					break;
				}
			} else {
				Object data = apiRequest.result.getData();
				done.put(includeChildren && id != null ? EntityBeanUtil.getTempObject(entity, id) : data != null ? data : new JSONObject().put("id", id));
			}
		}
		return result;
	}
}

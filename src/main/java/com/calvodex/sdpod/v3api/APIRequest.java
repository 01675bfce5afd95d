package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

/**
 * One call of the v3 API, from HTTP or from the application itself: what is asked, by whom, with
 * which input, and, once done, its result.
 */
public class APIRequest {
	public Entity entity;
	public Long entityId;
	public EntityOperation operation;
	public NavigationInfo navigationInfo;
	public InputData inputData;
	public Long userId;
	public String convenienceOperationName;
	public String convenienceOperationParam;
	public HttpServletRequest httpRequest;
	/** Data that handlers of one call hand each other (e.g. "parentBean"). */
	public HashMap transientObj = new HashMap();
	public boolean skipAuthorization;
	public boolean skipValidation;
	public boolean skipHistory;
	public APIResult result;

	public APIRequest(NavigationInfo navigationInfo, EntityOperation operation, InputData inputData, Long userId) {
		this.navigationInfo = navigationInfo;
		this.entity = navigationInfo.getEntity();
		this.entityId = navigationInfo.getEntityId();
		this.operation = operation;
		this.inputData = inputData == null ? new InputData(null) : inputData;
		this.userId = userId;
		this.convenienceOperationName = navigationInfo.getURIContext().convenienceOperationName;
		this.convenienceOperationParam = navigationInfo.getURIContext().convenienceOperationParam;
	}

	public ListInfo getListInfo() {
		return inputData.getListInfo();
	}
}

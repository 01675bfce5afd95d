package com.calvodex.sdpod.v3api;

/**
 * The API call being served on this thread (an internal call replaces it while it runs).
 */
public class APIContext {
	private static final ThreadLocal<APIRequest> REQUEST = new ThreadLocal<APIRequest>();

	private APIContext() {
	}

	public static APIRequest getAPIRequest() {
		return REQUEST.get();
	}

	public static void setAPIRequest(APIRequest apiRequest) {
		if (apiRequest == null) {
			REQUEST.remove();
		} else {
			REQUEST.set(apiRequest);
		}
	}

	/** The URI parts of the current call, or null outside an API call. */
	public static URIContext getURIContext() {
		APIRequest apiRequest = REQUEST.get();
		return apiRequest == null || apiRequest.navigationInfo == null ? null : apiRequest.navigationInfo.getURIContext();
	}
}

package com.calvodex.servicedesk.framework.util;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * The request being served, as the application's utilities take it.
 */
public class SDRequestWrapper extends HttpServletRequestWrapper {
	public SDRequestWrapper(HttpServletRequest request) {
		super(request);
	}
}

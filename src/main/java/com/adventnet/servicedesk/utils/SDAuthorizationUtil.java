package com.adventnet.servicedesk.utils;

import javax.servlet.http.HttpServletRequest;

/**
 * Whether the signed-in user holds a permission: the permissions are the user's roles.
 */
public class SDAuthorizationUtil {
	public boolean isUserPermitted(HttpServletRequest request, String permission) {
		return request.isUserInRole(permission);
	}
}

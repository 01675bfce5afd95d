package com.calvodex.servicedesk.mvc;

/**
 * Where the front controller sends the request after the action: a page or action path inside the
 * application, forwarded to, or redirected to when redirect is set.
 */
public class ActionForward {
	private String path;
	private boolean redirect;

	public ActionForward() {
	}

	public ActionForward(String path) {
		this(path, false);
	}

	public ActionForward(String path, boolean redirect) {
		this.path = path;
		this.redirect = redirect;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public boolean getRedirect() {
		return redirect;
	}

	public void setRedirect(boolean redirect) {
		this.redirect = redirect;
	}
}

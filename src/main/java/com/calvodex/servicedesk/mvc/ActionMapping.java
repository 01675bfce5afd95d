package com.calvodex.servicedesk.mvc;

import java.util.HashMap;
import java.util.Map;

/**
 * One entry of the mapping file: the action class behind a path, its form bean class and its
 * named forwards (the file's global forwards included).
 */
public class ActionMapping {
	private final String path;
	private final String type;
	private final String formType;
	private String parameter;
	private final Map<String, ActionForward> forwards = new HashMap<String, ActionForward>();

	public ActionMapping(String path, String type, String formType) {
		this.path = path;
		this.type = type;
		this.formType = formType;
	}

	public String getPath() {
		return path;
	}

	public String getType() {
		return type;
	}

	public String getFormType() {
		return formType;
	}

	/** The mapping's parameter attribute, such as the view a list-view path shows. */
	public String getParameter() {
		return parameter;
	}

	public void setParameter(String parameter) {
		this.parameter = parameter;
	}

	public void addForward(String name, ActionForward forward) {
		forwards.put(name, forward);
	}

	/** The named forward, or null when the name is null or unknown. */
	public ActionForward findForward(String name) {
		return name == null ? null : forwards.get(name);
	}
}

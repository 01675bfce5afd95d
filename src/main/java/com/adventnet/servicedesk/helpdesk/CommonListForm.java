package com.adventnet.servicedesk.helpdesk;

/**
 * One entry of a drop-down list: the value's id and the name shown.
 */
public class CommonListForm {
	private String id;
	private String name;

	public CommonListForm() {
	}

	public CommonListForm(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}

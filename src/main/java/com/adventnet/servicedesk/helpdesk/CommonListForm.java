package com.adventnet.servicedesk.helpdesk;

/**
 * One entry (id and display name) of a list offered on a page.
 */
public class CommonListForm {
	private String id;
	private String name;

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

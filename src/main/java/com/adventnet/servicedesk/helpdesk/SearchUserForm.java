package com.adventnet.servicedesk.helpdesk;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * The requester search: the text searched for and the requester CIs selected in the list.
 */
public class SearchUserForm extends ActionForm {
	private String searchText;
	private String[] delUserList;

	public String getSearchText() {
		return searchText;
	}

	public void setSearchText(String searchText) {
		this.searchText = searchText;
	}

	public String[] getDelUserList() {
		return delUserList;
	}

	public void setDelUserList(String[] delUserList) {
		this.delUserList = delUserList;
	}
}

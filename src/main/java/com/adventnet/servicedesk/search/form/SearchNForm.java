package com.adventnet.servicedesk.search.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * The header search: the module picked (its label), the text, and the sub-module picked.
 */
public class SearchNForm extends ActionForm {
	private String selectName;
	private String searchText;
	private String subModSelText;

	public String getSelectName() {
		return selectName;
	}

	public void setSelectName(String selectName) {
		this.selectName = selectName;
	}

	public String getSearchText() {
		return searchText;
	}

	public void setSearchText(String searchText) {
		this.searchText = searchText;
	}

	public String getSubModSelText() {
		return subModSelText;
	}

	public void setSubModSelText(String subModSelText) {
		this.subModSelText = subModSelText;
	}
}

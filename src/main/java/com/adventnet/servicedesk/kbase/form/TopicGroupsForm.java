package com.adventnet.servicedesk.kbase.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * The topic group being added or updated: its name, description, topics and accounts.
 */
public class TopicGroupsForm extends ActionForm {
	private Long topicGroupId;
	private String topicGroupName = "";
	private String description = "";
	private String selectedAccounts = "";
	private Long[] topicsForGroup = new Long[0];

	public Long getTopicGroupId() {
		return topicGroupId;
	}

	public void setTopicGroupId(Long topicGroupId) {
		this.topicGroupId = topicGroupId;
	}

	public String getTopicGroupName() {
		return topicGroupName;
	}

	public void setTopicGroupName(String topicGroupName) {
		this.topicGroupName = topicGroupName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/** The chosen account ids joined by "#----#". */
	public String getSelectedAccounts() {
		return selectedAccounts;
	}

	/** One value per chosen account, or values already joined by "#----#". */
	public void setSelectedAccounts(String[] selectedAccounts) {
		this.selectedAccounts = String.join("#----#", selectedAccounts);
	}

	public Long[] getTopicsForGroup() {
		return topicsForGroup;
	}

	public void setTopicsForGroup(String[] topicIds) {
		topicsForGroup = new Long[topicIds.length];
		for (int i = 0; i < topicIds.length; i++) {
			topicsForGroup[i] = Long.valueOf(topicIds[i].trim());
		}
	}
}

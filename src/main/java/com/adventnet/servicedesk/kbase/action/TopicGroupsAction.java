/*
 * Handles the admin screens for solution topic groups, after checking the global TOPICGROUP
 * setting and the ModifySolutions permission, and branches on the submitAction parameter. Add and
 * update require POST and run inside a user transaction. They write the group row, its
 * TopicGroupMapping rows for topics and its TopicGroupAccountMapping rows for accounts, and each
 * newly linked account is taken off the "Default group" first. Edit loads the group details into a
 * request attribute for the list view. Delete writes a plain-text result straight to the response.
 * Each change re-runs user group handling for the affected solutions and adds an entry to the
 * system log.
 */
package com.adventnet.servicedesk.kbase.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.kbase.form.TopicGroupsForm;
import com.adventnet.servicedesk.kbase.util.MSPTopicUtil;
import com.adventnet.servicedesk.kbase.util.SolutionDetailsUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDAuthorizationUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.utils.MSPUserGroupUtil;
import com.calvodex.servicedesk.utils.UserGroupUtil;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TopicGroupsAction {	
	private static Logger logger = Logger.getLogger(TopicGroupsAction.class.getName());

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		
		// When topic groups are turned off in the global configuration, null is returned and no
		// forward or response body is produced.
		Boolean topicGroupEnabled = ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("SOLUTION", "TOPICGROUP");
		if(!topicGroupEnabled){
			return null;
		}
		
		SDAuthorizationUtil sdpAuthUtil =  ServiceDeskUtil.getSDAuthorizationUtil();
		if(!sdpAuthUtil.isUserPermitted(request, "ModifySolutions")){
			return null;
		}
		
		request.setAttribute("TAB_SELECT", "sdp.header.solutions");
		String submitaction = request.getParameter("submitAction");
		String returnTo = null;
		if (submitaction != null) {
			if (submitaction.equalsIgnoreCase("addTopicGroup")) {
				// Add and update refuse any method but POST and forward to AuthError.
				if(!"POST".equalsIgnoreCase(request.getMethod())){
					return mapping.findForward("AuthError"); 
				}
				boolean allAcc = false;
				// Only the presence of the checkbox parameter counts; its value is never read.
				if (request.getParameter("topicGroupAllAccounts") != null)
					allAcc = true;
				// The button parameter that is present picks add or update; if neither is present
				// nothing is saved and the list view is shown.
				if (request.getParameter("addTopicGroupButton") != null) {
					TopicGroupsForm tForm = (TopicGroupsForm) form;
					addTopicGroup(tForm, allAcc);
				} else if (request.getParameter("updateTopicGroupButton") != null) {
					TopicGroupsForm tForm = (TopicGroupsForm) form;
					updateTopicGroup(tForm, allAcc);
				}
			} else if (submitaction.equalsIgnoreCase("editTopicGroup")) {
				// A missing or non-numeric tGroupId makes parseLong throw, and an unknown id makes
				// getTopicGroupDetails throw; both escape from execute.
				Long tGroupId = Long.parseLong(request.getParameter("tGroupId"));
				DataObject tgDO = getTopicGroupDetails(tGroupId);
				Row row = tgDO.getRow("KB_TopicGroup");
				Hashtable hash = new Hashtable();
				hash.put("TOPICGROUPID", tGroupId);
				hash.put("TOPICGROUPNAME", row.get("GROUPNAME"));
				hash.put("DESCRIPTION", row.get("DESCRIPTION"));
				// The left join gives no mapping rows for a group without topics, so TOPICS is
				// then an empty list.
				Iterator itr = tgDO.getRows("TopicGroupMapping");
				ArrayList topics = new ArrayList();
				while (itr.hasNext()) {
					Row r = (Row) itr.next();
					topics.add(r.get("TOPICID"));
				}
				hash.put("TOPICS", topics);
				request.setAttribute("topicGroupDetails", hash);
			} else if (submitaction.equalsIgnoreCase("deleteTopicGroup")) {
				if(!"POST".equalsIgnoreCase(request.getMethod())){
					return mapping.findForward("AuthError"); 
				}
				response.setContentType("text/plain");
				response.setCharacterEncoding("UTF-8");

				PrintWriter out = response.getWriter();
				try {
					Long tGroupId = Long.parseLong(request.getParameter("tGroupId"));
					String topicGroupName=MSPTopicUtil.getInstance().getTopicGroupNameForId(tGroupId);
					// A null name or the name "Default group" skips the delete, yet "Success" is
					// still written.
					if(topicGroupName!=null && !topicGroupName.equals("Default group"))
					deleteTopicGroup(tGroupId);
					out.println("Success");
				} catch (Exception e) {
				    // Any exception, including a bad id, answers "Failed" instead of an error
				    // page.
				    logger.log(Level.INFO, "Exception while deleting topic group : {0}", e);
					out.println("Failed");
				}
				out.close();
				// Null is returned because the response body has already been written.
				return null;
			}
		}
		return mapping.findForward("showTopicGroupListView");
	}

	private void addTopicGroup(TopicGroupsForm tForm, boolean allAcc) throws Exception {
		// All writes below are committed together at the end of this method, or rolled back when one fails.
		ResourcesUtil.getInstance().getUserTransaction().begin();
		try {
			ArrayList<Long> solList = new ArrayList<Long>();
			Long helpdeskID = MDHThreadLocal.getHelpdesk();
			DataObject TopicGroupDO = ResourcesUtil.getInstance().constructDataObject();
			Row row = new Row("KB_TopicGroup");
			row.set("GROUPNAME", tForm.getTopicGroupName().trim());
			row.set("DESCRIPTION", tForm.getDescription().trim());
			row.set("ALLACCOUNTS", allAcc);
			row.set("HELPDESKID", helpdeskID);
			TopicGroupDO.addRow(row);

			// The returned DataObject carries the TOPICGROUPID that the store generated, and the
			// mapping rows below read it from there.
			DataObject addedDO = ResourcesUtil.getInstance().add(TopicGroupDO);

			DataObject topicGroupMappingDO = ResourcesUtil.getInstance().constructDataObject();
			Object[] accList = null;

			if (allAcc) {
				Map allAccs = AccountUtil.getInstance().getAllAccounts_ReadOnly();
				accList = allAccs.keySet().toArray();
			} else {
				// Selected accounts arrive as one string joined by "#----#"; for example
				// "5#----#9" gives "5" and "9", and empty pieces are skipped in the loop.
				accList = tForm.getSelectedAccounts().split("#----#");
			}
			Row accMappingRow = null;
			for (Object acc : accList) {
				if (!acc.equals("")) {
					Long accId = Long.parseLong(acc.toString());
					// The account loses its "Default group" link and its super group's solution
					// mappings before it joins the new group.
					removeAllTopicAssociation(accId);
					accMappingRow = new Row("TopicGroupAccountMapping");
					accMappingRow.set("TOPICGROUPID", addedDO.getFirstRow("KB_TopicGroup").get("TOPICGROUPID"));
					accMappingRow.set("ACCOUNTID", accId);
					topicGroupMappingDO.addRow(accMappingRow);
				}
			}

			Row topicMappingRow = null;
			Long[] topicArr = tForm.getTopicsForGroup();
			for (Long topic : topicArr) {
				topicMappingRow = new Row("TopicGroupMapping");
				topicMappingRow.set("TOPICGROUPID", addedDO.getFirstRow("KB_TopicGroup").get("TOPICGROUPID"));
				topicMappingRow.set("TOPICID", topic);
				topicGroupMappingDO.addRow(topicMappingRow);
				// A solution filed under two topics is added twice, so handleUserGroups runs for
				// it twice.
				solList.addAll(MSPTopicUtil.getInstance().getSolutionsForTopic(topic));
			}
			ResourcesUtil.getInstance().add(topicGroupMappingDO);
			// Visibility is recomputed only after all mapping rows are saved, so handleUserGroups
			// sees the new topic and account links.
			for (Long solId : solList) {
				UserGroupUtil.getInstance().handleUserGroups(SolutionDetailsUtil.getInstance().getSolutionDataObject(solId), null,
						"edit", "Solution");
			}
			ServiceDeskUtil
					.getInstance().populateSystemLog("Solution", "TopicGroup", "Added new topicgroup name:" + tForm.getTopicGroupName().trim(), "",
							2, 1);
			ResourcesUtil.getInstance().getUserTransaction().commit();
		} catch (Exception e) {
			// On failure the transaction is rolled back and the exception is rethrown to execute.
			ResourcesUtil.getInstance().getUserTransaction().rollback();
			throw e;
		}
	}

	/**
	 * Applies only the differences between the stored mappings and the form, so unchanged topic
	 * and account links stay as they are.
	 */
	private void updateTopicGroup(TopicGroupsForm tForm, boolean allAcc) throws Exception {
		ResourcesUtil.getInstance().getUserTransaction().begin();
		try {
			ArrayList<Long> solList = new ArrayList<Long>();
			Long tgId = tForm.getTopicGroupId();

			Criteria criteria = new Criteria(Column.getColumn("KB_TopicGroup", "TOPICGROUPID"), tgId, QueryConstants.EQUAL);
			DataObject dob = DataAccessUtil.getInstance().get("KB_TopicGroup", criteria);
			dob.set("KB_TopicGroup", "GROUPNAME", tForm.getTopicGroupName().trim());
			dob.set("KB_TopicGroup", "DESCRIPTION", tForm.getDescription().trim());
			dob.set("KB_TopicGroup", "ALLACCOUNTS", allAcc);
			ResourcesUtil.getInstance().update(dob);

			ArrayList<Long> old_topicList = MSPTopicUtil.getInstance().getTopicsFromGroup(tgId);
			ArrayList<Long> new_topicList1 = new ArrayList<Long>();
			// Two copies are kept because removeAll changes its list: with old [1,2,3] and form
			// [2,4], list1 becomes the added [4] and the old list becomes the removed [1,3].
			ArrayList<Long> new_topicList2 = new ArrayList<Long>();
			for (Long topicid : tForm.getTopicsForGroup()) {
				new_topicList1.add(topicid);
				new_topicList2.add(topicid);
				solList.addAll(MSPTopicUtil.getInstance().getSolutionsForTopic(topicid));
			}
			new_topicList1.removeAll(old_topicList);
			old_topicList.removeAll(new_topicList2);

			// Solutions of removed topics are gathered as well, so they are re-evaluated after
			// they lose this group.
			for (Long topicId : old_topicList) {
				solList.addAll(MSPTopicUtil.getInstance().getSolutionsForTopic(topicId));
			}
			// Only the rows for removed topics are deleted, and only within this group.
			Criteria criteria1 = new Criteria(Column.getColumn("TopicGroupMapping", "TOPICID"), old_topicList.toArray(),
					QueryConstants.IN);
			criteria1 = criteria1
					.and(new Criteria(Column.getColumn("TopicGroupMapping", "TOPICGROUPID"), tgId, QueryConstants.EQUAL));
			ResourcesUtil.getInstance().delete(criteria1);

			DataObject topicGroupMappingDO = ResourcesUtil.getInstance().constructDataObject();
			Row topicMappingRow = null;
			for (Long topic : new_topicList1) {
				topicMappingRow = new Row("TopicGroupMapping");
				topicMappingRow.set("TOPICGROUPID", tgId);
				topicMappingRow.set("TOPICID", topic);
				topicGroupMappingDO.addRow(topicMappingRow);
			}
			ResourcesUtil.getInstance().add(topicGroupMappingDO);

			Object[] accList = null;
			if (allAcc) {
				Map allAccs = AccountUtil.getInstance().getAllAccounts_ReadOnly();
				accList = allAccs.keySet().toArray();
			} else
				accList = tForm.getSelectedAccounts().split("#----#");
			Criteria cri = new Criteria(Column.getColumn("TopicGroupAccountMapping", "TOPICGROUPID"), tgId,
					QueryConstants.EQUAL);
			DataObject DOb = DataAccessUtil.getInstance().get("TopicGroupAccountMapping", cri);

			DataObject tgAccMappingDO = ResourcesUtil.getInstance().constructDataObject();
			ArrayList<Long> new_accList = new ArrayList<Long>();
			for (Object acc : accList) {
				if (!acc.equals("")) {
					new_accList.add(Long.parseLong(acc.toString()));
				}
			}
			// The same two-copy diff is done for accounts: with stored [10,20] and selected
			// [20,30], 10 is unlinked and 30 is linked.
			ArrayList<Long> old_accList1 = new ArrayList<Long>();
			ArrayList<Long> old_accList2 = new ArrayList<Long>();
			Iterator accIt = DOb.getRows("TopicGroupAccountMapping");
			while (accIt.hasNext()) {
				Row r = (Row) accIt.next();
				old_accList1.add((Long) r.get("ACCOUNTID"));
				old_accList2.add((Long) r.get("ACCOUNTID"));
			}

			old_accList1.removeAll(new_accList);
			Criteria criteria2 = new Criteria(Column.getColumn("TopicGroupAccountMapping", "ACCOUNTID"),
					old_accList1.toArray(), QueryConstants.IN);
			criteria2 = criteria2.and(
					new Criteria(Column.getColumn("TopicGroupAccountMapping", "TOPICGROUPID"), tgId, QueryConstants.EQUAL));
			ResourcesUtil.getInstance().delete(criteria2);
			new_accList.removeAll(old_accList2);

			Row accMappingRow = null;
			for (Long acc : new_accList) {
				// Only newly linked accounts lose their "Default group" link; accounts that stay
				// in the group keep their mappings.
				removeAllTopicAssociation(acc);
				accMappingRow = new Row("TopicGroupAccountMapping");
				accMappingRow.set("TOPICGROUPID", tgId);
				accMappingRow.set("ACCOUNTID", acc);
				tgAccMappingDO.addRow(accMappingRow);
			}
			ResourcesUtil.getInstance().add(tgAccMappingDO);
			for (Long solId : solList) {
				UserGroupUtil.getInstance().handleUserGroups(SolutionDetailsUtil.getInstance().getSolutionDataObject(solId), null,
						"edit", "Solution");
			}
			ServiceDeskUtil
					.getInstance().populateSystemLog("Solution", "TopicGroup",
							"Updated the topicgroup name:" + tForm.getTopicGroupName().trim(), "",
							2, 2);
			ResourcesUtil.getInstance().getUserTransaction().commit();
		} catch (Exception e) {
			ResourcesUtil.getInstance().getUserTransaction().rollback();
			throw e;
		}
	}

	/**
	 * Runs without a transaction, unlike add and update.
	 */
	private void deleteTopicGroup(Long tGroupId) throws Exception {
		ArrayList<Long> solList = new ArrayList<Long>();
		// The group's topics and their solutions are gathered first, so those solutions can be
		// re-evaluated after the group row is deleted.
		ArrayList<Long> old_topicList = MSPTopicUtil.getInstance().getTopicsFromGroup(tGroupId);
		for (Long topicid : old_topicList) {
			solList.addAll(MSPTopicUtil.getInstance().getSolutionsForTopic(topicid));
		}
		Criteria delCrit1 = new Criteria(Column.getColumn("KB_TopicGroup", "TOPICGROUPID"), tGroupId,
				QueryConstants.EQUAL);
		ResourcesUtil.getInstance().delete(delCrit1);
		for (Long solId : solList) {
			UserGroupUtil.getInstance().handleUserGroups(SolutionDetailsUtil.getInstance().getSolutionDataObject(solId), null,
					"edit", "Solution");
		}
		ServiceDeskUtil
				.getInstance().populateSystemLog("Solution", "TopicGroup", "Deleted the topicgroup-Topicgroup ID:" + tGroupId, "",
						2, 3);
	}

	/**
	 * The left join returns the group row together with any topic mapping rows; an empty result
	 * throws a ServiceDeskException with the ER_NO_DATA_EXISTS error code.
	 */
	private DataObject getTopicGroupDetails(Long tGroupId) throws Exception {
		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("KB_TopicGroup"));
		Join join = new Join("KB_TopicGroup", "TopicGroupMapping", new String[] { "TOPICGROUPID" },
				new String[] { "TOPICGROUPID" }, Join.LEFT_JOIN);
		sqImpl.addJoin(join);
		sqImpl.addSelectColumn(Column.getColumn(null, "*"));
		Criteria criteria = new Criteria(Column.getColumn("KB_TopicGroup", "TOPICGROUPID"), tGroupId,
				QueryConstants.EQUAL);
		sqImpl.setCriteria(criteria);
		DataObject tgDO = DataAccessUtil.getInstance().get(sqImpl);
		if (tgDO.isEmpty()) {
			ServiceDeskException sde = new ServiceDeskException("Topic Template does not exist.");
			sde.setErrorCode(HdServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_NO_DATA_EXISTS"));
			throw sde;
		}
		return tgDO;
	}

	/**
	 * Deletes the account's link to "Default group" and then every SolutionUGMapping row of the
	 * account's super group, whatever topics those solutions are under.
	 */
	private void removeAllTopicAssociation(Long accId) throws Exception {
		Long defGroupId = MSPTopicUtil.getInstance().getTopicGroupIdForName("Default group");
		Criteria criteria1 = new Criteria(Column.getColumn("TopicGroupAccountMapping", "TOPICGROUPID"), defGroupId,
				QueryConstants.EQUAL);
		Criteria criteria2 = new Criteria(Column.getColumn("TopicGroupAccountMapping", "ACCOUNTID"), accId,
				QueryConstants.EQUAL);
		criteria1 = criteria1.and(criteria2);
		ResourcesUtil.getInstance().delete(criteria1);
		// The solution mappings are cleared by the super group's id, not by a topic, so the
		// callers' later handleUserGroups calls must restore what the new group allows.
		Long superGroup = MSPUserGroupUtil.getInstance().getSuperGroup(accId);
		Criteria solUgMappingCrit = new Criteria(Column.getColumn("SolutionUGMapping", "USERGROUPID"), superGroup,
				QueryConstants.EQUAL);
		ResourcesUtil.getInstance().delete(solUgMappingCrit);

	}

}

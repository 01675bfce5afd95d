<%@ page contentType="text/html; charset=UTF-8" import="com.adventnet.servicedesk.kbase.util.MSPTopicUtil, com.adventnet.mspdesk.util.AccountUtil" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><%@ taglib prefix="fmt" uri="http://java.sun.com/jsp/jstl/fmt" %><%
	request.setAttribute("topicGroups", MSPTopicUtil.getInstance().getTopicGroups());
	request.setAttribute("topics", MSPTopicUtil.getInstance().getTopics());
	request.setAttribute("accounts", AccountUtil.getInstance().getAllAccounts_ReadOnly());
%><fmt:setBundle basename="ServiceDeskResources"/>
<html><body>
<h1><fmt:message key="${TAB_SELECT}"/>: Topic groups</h1>
<table id="topicGroups"><tr><th>Id</th><th>Name</th><th></th></tr>
<c:forEach var="group" items="${topicGroups}">
<tr><td><c:out value="${group.key}"/></td>
<td><a href="TopicGroups.do?submitAction=editTopicGroup&amp;tGroupId=${group.key}"><c:out value="${group.value}"/></a></td>
<td><form method="post" action="TopicGroups.do"><input type="hidden" name="submitAction" value="deleteTopicGroup"/><input type="hidden" name="tGroupId" value="${group.key}"/><input type="submit" value="Delete"/></form></td></tr>
</c:forEach>
</table>
<c:set var="details" value="${topicGroupDetails}"/>
<h2><c:out value="${empty details ? 'New topic group' : 'Edit topic group'}"/></h2>
<form method="post" action="TopicGroups.do">
<input type="hidden" name="submitAction" value="addTopicGroup"/>
<c:if test="${not empty details}"><input type="hidden" name="topicGroupId" value="<c:out value='${details.TOPICGROUPID}'/>"/></c:if>
<p>Name <input name="topicGroupName" value="<c:out value='${details.TOPICGROUPNAME}'/>"/></p>
<p>Description <input name="description" value="<c:out value='${details.DESCRIPTION}'/>"/></p>
<p>Topics:
<c:forEach var="topic" items="${topics}"><label><input type="checkbox" name="topicsForGroup" value="${topic.key}"${not empty details and details.TOPICS.contains(topic.key) ? ' checked' : ''}/><c:out value="${topic.value}"/></label>
</c:forEach></p>
<p>Accounts: <label><input type="checkbox" name="topicGroupAllAccounts" value="true"/>All accounts</label>
<c:forEach var="account" items="${accounts}"><label><input type="checkbox" name="selectedAccounts" value="${account.key}"/><c:out value="${account.value}"/></label>
</c:forEach></p>
<input type="submit" name="${empty details ? 'addTopicGroupButton' : 'updateTopicGroupButton'}" value="Save"/>
</form>
</body></html>

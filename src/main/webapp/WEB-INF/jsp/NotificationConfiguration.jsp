<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><body>
<h1><c:out value="${tabName}"/>: Notification <c:out value="${form.notifType}"/></h1>
<c:if test="${not empty operation_success}"><p class="success"><c:out value="${operation_success}"/></p></c:if>
<c:if test="${not empty operation_failed}"><p class="failure"><c:out value="${operation_failed}"/></p></c:if>
<form method="post" action="NotificationConfiguration.do">
<input type="hidden" name="mode" value="update"/><input type="hidden" name="notifType" value="<c:out value="${form.notifType}"/>"/>
<c:if test="${not empty notifyAccounts}"><p>Account <select name="accountId">
<c:forEach var="account" items="${notifyAccounts}"><option value="<c:out value="${account.id}"/>" <c:if test="${account.id == param.accountId}">selected</c:if>><c:out value="${account.name}"/></option></c:forEach>
</select></p></c:if>
<p>Subject <input name="subject" value="<c:out value="${form.subject}"/>"/></p>
<p>Content <textarea name="content"><c:out value="${form.content}"/></textarea></p>
<p><input type="submit" value="Save"/></p>
</form>
</body></html>

<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><body>
<h1><c:out value="${tabName}"/>: Default Notification Settings</h1>
<c:if test="${not empty operation_success}"><p class="success"><c:out value="${operation_success}"/></p></c:if>
<c:if test="${not empty operation_failed}"><p class="failure"><c:out value="${operation_failed}"/></p></c:if>
<table>
<c:forEach var="notification" items="${notifications}"><tr><td><c:out value="${notification.key}"/></td><td><c:out value="${notification.value ? 'on' : 'off'}"/></td></tr></c:forEach>
</table>
<p>Sales rep: on add <c:out value="${form.salesRepEmailReqOnAdd}"/>, on update <c:out value="${form.salesRepEmailReqOnUpdate}"/>,
on close <c:out value="${form.salesRepEmailReqOnClose}"/>, on reply <c:out value="${form.salesRepEmailReqOnThread}"/></p>
<p>Purchase notification: <c:out value="${form.property22}"/></p>
</body></html>

<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><body>
<h1><c:out value="${tabName}"/>: Notifications</h1>
<table>
<c:forEach var="type" items="${notifyTypes}"><tr><td><a href="NotificationConfiguration.do?notifType=<c:out value="${type.key}"/>"><c:out value="${type.key}"/></a></td><td><c:out value="${type.value ? 'on' : 'off'}"/></td></tr></c:forEach>
</table>
</body></html>

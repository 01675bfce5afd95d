<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><body>
<h1>Requests of workstation <c:out value="${wsId}"/></h1>
<table><tr><th>ID</th><th>Subject</th><th>Status</th><th>Created</th></tr>
<c:forEach var="r" items="${requestList}"><tr><td><a href="WorkOrder.do?woMode=viewWO&amp;woID=${r.id}"><c:out value="${r.id}"/></a></td>
<td><c:out value="${r.title}"/></td><td><c:out value="${r.status}"/></td><td><c:out value="${r.createdTime}"/></td></tr></c:forEach>
</table>
</body></html>

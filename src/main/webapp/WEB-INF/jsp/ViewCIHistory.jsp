<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><body>
<h1>History of <c:out value="${ciName}"/></h1>
<p>Tab: forwardTo=<c:out value="${param.forwardTo}"/> task=<c:out value="${param.task}"/></p>
<table><tr><th>Operation</th><th>Description</th><th>Time</th></tr>
<c:forEach items="${ciHistory}" var="entry"><tr><td><c:out value="${entry.OPERATION}"/></td><td><c:out value="${entry.DESCRIPTION}"/></td><td><c:out value="${entry.OPERATIONTIME}"/></td></tr></c:forEach>
</table>
</body></html>

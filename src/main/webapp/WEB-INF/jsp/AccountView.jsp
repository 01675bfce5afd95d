<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><body>
<h1><c:out value="${tabName}"/></h1>
<p>CI type: <c:out value="${ciTypeName}"/> (<c:out value="${ciTypeId}"/>)</p>
<table>
<c:forEach var="account" items="${accountList}"><tr><td><c:out value="${account.key}"/></td><td><c:out value="${account.value}"/></td></tr></c:forEach>
</table>
</body></html>

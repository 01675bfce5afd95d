<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><body>
<h1>Bulk edit of requests</h1>
<p>Updated: <c:forEach var="id" items="${updatedIds}"><span class="updated"><c:out value="${id}"/></span> </c:forEach></p>
<ul><c:forEach var="failure" items="${failedRequests}"><li class="failed"><c:out value="${failure}"/></li></c:forEach></ul>
</body></html>

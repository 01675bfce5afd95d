<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><body>
<h1><c:out value="${form.selectName}"/> matching "<c:out value="${searchText}"/>"</h1>
<ul><c:forEach var="hit" items="${searchResults}"><li><c:out value="${hit.id}"/>: <c:out value="${hit.name}"/></li></c:forEach></ul>
</body></html>

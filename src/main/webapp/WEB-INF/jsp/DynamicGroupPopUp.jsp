<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><body>
<h1>Select items</h1>
<ul><c:forEach var="item" items="${itemArrayList}"><li id="item_<c:out value="${item.id}"/>"><c:out value="${item.name}"/></li></c:forEach></ul>
</body></html>

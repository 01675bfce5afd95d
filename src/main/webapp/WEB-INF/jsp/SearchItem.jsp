<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><body>
<h1><c:out value="${form.criteria}"/></h1>
<ul><c:forEach items="${itemArrayList}" var="item"><li id="<c:out value="${item.id}"/>"><c:out value="${item.name}"/></li></c:forEach></ul>
</body></html>

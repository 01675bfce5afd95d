<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><body>
<h1><c:out value="${param.criteria}"/></h1>
<select name="values" multiple="multiple"><c:forEach var="item" items="${itemArrayList}"><option value="<c:out value="${item.id}"/>"><c:out value="${item.name}"/></option></c:forEach></select>
<p>Fields: <c:out value="${param.element1}"/>, <c:out value="${param.element2}"/></p>
</body></html>

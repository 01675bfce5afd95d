<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><body>
<h1><c:out value="${param.criteria}"/></h1>
<input type="text" name="value" data-type="<c:out value="${empty param.propType ? 'String' : param.propType}"/>"/>
<p>Value type: <c:out value="${empty param.propType ? 'String' : param.propType}"/></p>
<p>Fields: <c:out value="${param.element1}"/>, <c:out value="${param.element2}"/></p>
</body></html>

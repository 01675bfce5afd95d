<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><body>
<h1>Admin form: <c:out value="${param.forwardTo}"/></h1>
<p>CI type <c:out value="${param.ciTypeId}"/>; show form: <c:out value="${param.showForm}"/></p>
</body></html>

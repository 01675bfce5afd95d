<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><body>
<h1><c:out value="${tabName}"/>: Google Analytics</h1>
<p>Task: <c:out value="${task}"/></p>
</body></html>

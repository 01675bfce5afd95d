<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><body>
<h1><c:out value="${tabName}"/>: Account Credentials</h1>
<p>Account: <c:out value="${param.accountID}"/></p>
</body></html>

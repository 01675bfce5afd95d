<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><body>
<p class="success"><c:out value="${operation_success}"/></p><p class="failed"><c:out value="${operation_failed}"/></p>
<p><a href="ViewCIDetails.do?ciId=<c:out value="${ciId}"/>">CI <c:out value="${ciId}"/></a></p>
</body></html>

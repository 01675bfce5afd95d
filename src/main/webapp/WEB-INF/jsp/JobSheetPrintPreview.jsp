<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><body>
<c:if test="${not empty notClosedReq}"><p class="failure">Requests still open, not printed: <c:out value="${notClosedReq}"/></p></c:if>
<div class="jobsheet"><c:out value="${PrintPreview}" escapeXml="false"/></div>
</body></html>

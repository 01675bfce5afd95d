<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><body>
<h1>Import of <c:out value="${empty ciTypeName ? 'CI relationships' : ciTypeName}"/></h1>
<p>Imported: <c:out value="${importedCount}"/></p>
<c:if test="${accountInCsv == 'true'}"><p>Accounts read from the CSV</p></c:if>
<c:if test="${not empty officeName}"><p>Site: <c:out value="${officeName}"/> (<c:out value="${siteId}"/>)</p></c:if>
<c:forEach items="${failedRows}" var="failure"><p class="failed">Row <c:out value="${failure}"/></p></c:forEach>
</body></html>

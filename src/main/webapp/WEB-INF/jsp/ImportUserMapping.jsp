<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><body>
<h1>Import <c:out value="${ciTypeName}"/>s: columns</h1>
<c:if test="${not empty officeName}"><p>Site: <c:out value="${officeName}"/></p></c:if>
<form method="post" action="ImportUser.do"><input type="hidden" name="step" value="import"/>
<c:forEach items="${param}" var="p"><c:if test="${p.key != 'step' and p.key != 'accountId'}"><input type="hidden" name="<c:out value="${p.key}"/>" value="<c:out value="${p.value}"/>"/></c:if></c:forEach>
<c:if test="${accountInCsv == 'true'}"><p>Account column <select name="accountId"><option value="-1">None</option>
<c:forEach items="${csvHeaders}" var="column" varStatus="s"><option value="${s.index}"><c:out value="${column}"/></option></c:forEach></select></p></c:if>
<input type="submit" value="Import"/></form>
</body></html>

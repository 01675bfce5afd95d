<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><body>
<h1><c:out value="${tabName}"/>: <c:out value="${ACCOUNT_DETAILS.ACCOUNTNAME}"/></h1>
<c:if test="${param.subAccount == 'true'}"><p>Sub-account</p></c:if>
<p>Account id: <c:out value="${accountID}"/>; CI type: <c:out value="${ciTypeName}"/></p>
<p>Fields:<c:forEach items="${ciAttributes}" var="field"><c:if test="${!field.key.startsWith('CI_')}"> <c:out value="${field.key}"/>;</c:if></c:forEach></p>
<p>Attributes:<c:forEach items="${CIInstanceAttMap}" var="att"> <c:out value="${att.key}"/>=<c:out value="${att.value}"/>;</c:forEach></p>
<p>Sites:<c:forEach items="${ACCOUNT_DETAILS.SITES}" var="site"> <c:out value="${site.value}"/>;</c:forEach></p>
<p>Account managers:<c:forEach items="${ACCMANAGERS_LIST}" var="manager"> <c:out value="${manager.value}"/>;</c:forEach></p>
<p>Relationship map: <c:out value="${initialMapData}"/></p>
<p>Sites to refer to:<c:forEach items="${siteList}" var="site"> <c:out value="${site.name}"/>;</c:forEach></p>
<p>Regions:<c:forEach items="${regionArrayList}" var="region"> <c:out value="${region.name}"/>;</c:forEach></p>
</body></html>

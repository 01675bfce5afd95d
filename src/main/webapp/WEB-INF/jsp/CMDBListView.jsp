<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><body>
<h1>CMDB: <c:out value="${ciTypeName}"/></h1>
<p class="success"><c:out value="${operation_success}"/></p><p class="failed"><c:out value="${operation_failed}"/></p>
<p>Views of accounts: <c:out value="${checkAccountViews}"/>; default technicians visible: <c:out value="${CanViewDefaultTechs}"/></p>
<form method="post" action="CMDBListView.do"><input type="hidden" name="ciTypeId" value="<c:out value="${param.ciTypeId}"/>"/>
<c:forEach items="${ciList}" var="ci"><p><input type="checkbox" name="checkbox" value="<c:out value="${ci.id}"/>"/> <c:out value="${ci.name}"/></p></c:forEach>
<input type="submit" name="deleteCI" value="Delete"/></form>
</body></html>

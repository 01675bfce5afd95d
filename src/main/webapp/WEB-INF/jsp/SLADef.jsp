<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><body>
<h1>SLA</h1>
<%@ include file="Messages.jspf" %>
<form method="post" action="SLADef.do">
<c:if test="${not empty form.slaID}"><input type="hidden" name="slaID" value="<c:out value='${form.slaID}'/>"></c:if>
<p>Name <input name="slaName" value="<c:out value='${form.slaName}'/>"> Description <input name="description" value="<c:out value='${form.description}'/>"></p>
<p>Response time (minutes) <input name="responseTime" value="<c:out value='${form.responseTime}'/>">
Resolution time (minutes) <input name="resolutionTime" value="<c:out value='${form.resolutionTime}'/>"></p>
<p>Service plans <select name="servicePlanList" multiple>
<c:forEach var="plan" items="${servicePlans}"><option value="${plan.key}"<c:forEach var="id" items="${servicePlanList}"><c:if test="${id == plan.key}"> selected</c:if></c:forEach>><c:out value="${plan.value}"/></option></c:forEach>
</select></p>
<c:choose><c:when test="${not empty form.slaID}"><button name="updateButton" value="Update">Update</button></c:when>
<c:otherwise><button name="addButton" value="Add">Add</button></c:otherwise></c:choose>
</form>
</body></html>

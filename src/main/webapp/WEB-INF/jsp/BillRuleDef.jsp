<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><body>
<h1><c:out value="${tabName}"/>: <c:out value="${isEditMode ? 'Edit' : 'New'}"/> Bill Rule</h1>
<%@ include file="Messages.jspf" %>
<script>var billRuleRows = ${empty JSON_ARRAY ? '[]' : JSON_ARRAY};</script>
<form method="post" action="BillRules.do">
<c:if test="${isEditMode}"><input type="hidden" name="billRuleId" value="<c:out value='${form.billRuleId}'/>"></c:if>
<p>Name <input name="billRuleName" value="<c:out value='${form.billRuleName}'/>"> Description <input name="description" value="<c:out value='${form.description}'/>"></p>
<table><tr><th>Field</th><th>Value</th><th>Rate per hour</th></tr>
<c:forEach var="row" items="${form.brRowList}" varStatus="s">
<tr><td><select name="criteriaField"><c:forEach var="f" items="${form.criteriaFields}"><option<c:if test="${f == row[0]}"> selected</c:if>><c:out value="${f}"/></option></c:forEach></select></td>
<td><input name="criteriaValue" value="<c:out value='${row[1]}'/>"></td><td><input name="rate" value="<c:out value='${row[2]}'/>"></td></tr>
</c:forEach>
<tr><td><select name="criteriaField"><option value=""></option><c:forEach var="f" items="${form.criteriaFields}"><option><c:out value="${f}"/></option></c:forEach></select></td>
<td><input name="criteriaValue"></td><td><input name="rate"></td></tr>
</table>
<c:choose><c:when test="${isEditMode}"><button name="updateButton" value="Update">Update</button> <button name="updateAndAddNew" value="Update">Update and add new</button></c:when>
<c:otherwise><button name="saveButton" value="Save">Save</button> <button name="saveAndAddNew" value="Save">Save and add new</button></c:otherwise></c:choose>
</form>
</body></html>

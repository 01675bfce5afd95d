<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><body>
<h1>Contract <c:out value="${contractID}"/></h1>
<%@ include file="Messages.jspf" %>
<p>Account: <c:out value="${contractAccountId}"/></p>
<form method="post" action="ContractDef.do">
<c:if test="${not empty contractID}"><input type="hidden" name="contractID" value="<c:out value='${contractID}'/>"></c:if>
<input type="hidden" name="persistentAccountId" value="<c:out value='${contractAccountId}'/>">
<p>Name <input name="contractName" value="<c:out value='${form.contractName}'/>">
From <input name="fromDate" value="<c:out value='${form.fromDate}'/>"> To <input name="toDate" value="<c:out value='${form.toDate}'/>"> (yyyy-MM-dd)</p>
<c:choose><c:when test="${not empty contractID}"><button name="updateButton" value="Update">Update</button></c:when>
<c:otherwise><button name="addButton" value="Add">Add</button></c:otherwise></c:choose>
</form>
</body></html>

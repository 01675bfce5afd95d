<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><body>
<h1>Contract of request <c:out value="${form.woId}"/></h1>
<c:if test="${noWorkLogs}"><p>The request has no worklogs.</p></c:if>
<form method="post" action="AssociateContract.do">
<input type="hidden" name="woId" value="<c:out value="${form.woId}"/>"/>
<select name="contractId"><option value="0">No contract</option>
<c:forEach var="contract" items="${contractList}"><option value="${contract.key}" <c:if test="${contract.key == currentContractId}">selected</c:if>><c:out value="${contract.value}"/><c:choose><c:when test="${hourlyContractsList.contains(contract.key)}"> (charge per hour)</c:when><c:when test="${fixedChargeContractsList.contains(contract.key)}"> (fixed charge)</c:when></c:choose></option></c:forEach>
</select>
<label><input type="checkbox" name="convertWorklogs" value="true" <c:if test="${form.convertWorklogs == 'true'}">checked</c:if>/> move the worklogs to the contract</label>
<label><input type="checkbox" name="nonBillable" value="true" <c:if test="${form.nonBillable == 'true'}">checked</c:if>/> mark the worklogs non-billable</label>
<label><input type="checkbox" name="markRequestAsNonBillable" value="true" <c:if test="${form.markRequestAsNonBillable == 'true'}">checked</c:if>/> mark the request non-billable</label>
<button>Associate</button>
</form>
</body></html>

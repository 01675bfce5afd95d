<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><body>
<c:if test="${not empty operation_success}"><p class="success"><c:out value="${operation_success}"/></p></c:if>
<c:if test="${not empty operation_failed}"><p class="failure"><c:out value="${operation_failed}"/></p></c:if>
<h1>Request <c:out value="${requestDetails.WORKORDERID}"/>: <c:out value="${requestDetails.SUBJECT}"/></h1>
<table>
<c:forEach var="field" items="${requestDetails}"><tr><th><c:out value="${field.key}"/></th><td><c:out value="${field.value}"/></td></tr></c:forEach>
</table>
<p><a href="WorkOrder.do?woMode=jobSheetPrintWO&amp;woID=${requestDetails.WORKORDERID}">Print job sheet</a>
 | <a href="MarkRequestForBilling.do?workOrderID=${requestDetails.WORKORDERID}">Billable / non-billable</a>
 | <a href="AssociateContract.do?woId=${requestDetails.WORKORDERID}">Associate contract</a></p>
<form method="post" action="MSPBillRequest.do"><input type="hidden" name="workOrderID" value="${requestDetails.WORKORDERID}"/>
<button name="operation" value="BILL">Mark as billed</button> <button name="operation" value="UNBILL">Mark as not billed</button></form>
</body></html>

<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><body>
<h1>Billable or non-billable: request <c:out value="${form.workOrderID}"/></h1>
<p>Service plan: <c:out value="${empty form.planType ? 'none' : form.planType}"/></p>
<c:if test="${not empty operationRes}"><p class="result"><c:out value="${operationRes}"/></p></c:if>
<form method="post" action="MarkRequestForBilling.do">
<input type="hidden" name="workOrderID" value="<c:out value="${form.workOrderID}"/>"/>
<select name="operation"><option value="REQBILL">Billable</option><option value="REQNONBILL">Non-billable</option></select>
<label><input type="checkbox" name="allWorklogs" value="on"/> also its worklogs</label>
<textarea name="desc"></textarea>
<button name="addButton" value="true">Save</button>
</form>
</body></html>

<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><body>
<h1><c:out value="${tabName}"/>: Organization Details</h1>
<c:if test="${not empty operation_success}"><p class="success"><c:out value="${operation_success}"/></p></c:if>
<c:if test="${not empty operation_failed}"><p class="failure"><c:out value="${operation_failed}"/></p></c:if>
<table>
<tr><td>Name</td><td><c:out value="${form.organizationName}"/></td></tr>
<tr><td>Description</td><td><c:out value="${form.organizationDesc}"/></td></tr>
<tr><td>Support address</td><td><c:out value="${form.supportMailAddress}"/></td></tr>
<tr><td>Sender name</td><td><c:out value="${form.senderName}"/></td></tr>
<tr><td>Mail domains</td><td><c:out value="${mailDomains}"/></td></tr>
<tr><td>Advisory</td><td><c:out value="${form.advisory}"/> (enabled: <c:out value="${form.enabled}"/>)</td></tr>
<tr><td>Login logo</td><td><c:out value="${form.logCheck}"/></td></tr>
<tr><td>Header logo</td><td><c:out value="${form.headCheck}"/></td></tr>
<tr><td>Default site</td><td><c:out value="${defaultSiteID}"/></td></tr>
<tr><td>Account CI</td><td><c:out value="${param.ciId}"/></td></tr>
</table>
<p><a href="OrgDef.do?mode=edit">Edit</a></p>
</body></html>

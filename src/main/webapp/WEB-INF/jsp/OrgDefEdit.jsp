<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><body>
<h1><c:out value="${tabName}"/>: Edit Organization Details</h1>
<c:if test="${not empty operation_success}"><p class="success"><c:out value="${operation_success}"/></p></c:if>
<c:if test="${not empty operation_failed}"><p class="failure"><c:out value="${operation_failed}"/></p></c:if>
<form method="post" action="OrgDef.do" enctype="multipart/form-data">
<p>Name <input name="organizationName" value="<c:out value="${form.organizationName}"/>"/></p>
<p>Description <input name="organizationDesc" value="<c:out value="${form.organizationDesc}"/>"/></p>
<p>Support address <input name="supportMailAddress" value="<c:out value="${form.supportMailAddress}"/>"/></p>
<p>Sender name <input name="senderName" value="<c:out value="${form.senderName}"/>"/></p>
<p>Mail domains <input name="mailDomains" value="<c:out value="${mailDomains}"/>"/></p>
<p>Advisory <input name="advisory" value="<c:out value="${form.advisory}"/>"/>
<input type="checkbox" name="enabled" <c:if test="${form.enabled}">checked</c:if>/> enabled</p>
<p>Login logo <input type="file" name="logBrowse"/> Header logo <input type="file" name="headBrowse"/></p>
<p><input type="submit" name="updateButton" value="Save"/></p>
</form>
</body></html>

<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><body>
<h1>CI <c:out value="${ciName}"/></h1>
<p class="success"><c:out value="${operation_success}"/></p><p class="failed"><c:out value="${operation_failed}"/></p>
<p>Type: <c:out value="${ciTypeName}"/>; site: <c:out value="${siteName}"/></p>
<p>Description: <c:out value="${ciDescription}"/></p>
<p>Tab: forwardTo=<c:out value="${param.forwardTo}"/> task=<c:out value="${param.task}"/></p>
<c:if test="${not empty managerRole}"><p>Manager role: <c:out value="${managerRole}"/></p></c:if>
<c:if test="${ISDEFAULT_TECH != null}"><p>Default technician: <c:out value="${ISDEFAULT_TECH}"/>; point of contact: <c:out value="${ISPOC}"/>; account manager: <c:out value="${ISACCOUNT_MANAGER}"/></p></c:if>
<p><a href="ViewCIHistory.do?ciId=<c:out value="${ciId}"/>">History</a></p>
</body></html>

<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><body>
<h1>Active Directory</h1>
<form method="post" action="ActiveDirectory.do">
Computer <input name="computerName" value="<c:out value="${param.computerName}"/>"/> Domain <input name="domainName" value="<c:out value="${param.domainName}"/>"/>
Login <input name="loginName" value="<c:out value="${param.loginName}"/>"/> Password <input type="password" name="password"/> <input type="submit" value="Show commands"/>
</form>
<%-- The commands are HTML-escaped by the action, their password hidden as &lt;label&gt;. --%>
<c:if test="${not empty resetCommand}"><p>Reset the computer's password: <code>${resetCommand}</code></p></c:if>
<c:if test="${not empty createCommand}"><p>Create the computer's account: <code>${createCommand}</code></p></c:if>
</body></html>

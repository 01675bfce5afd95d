<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><body>
<h1>Requesters</h1>
<p class="success"><c:out value="${operation_success}"/></p><p class="failed"><c:out value="${operation_failed}"/></p>
<form method="post" action="SearchUser.do">
<c:forEach items="${requesterList}" var="r"><p><input type="checkbox" name="delUserList" value="<c:out value="${r.CIID}"/>"/> <c:out value="${r.NAME}"/> &lt;<c:out value="${r.EMAILID}"/>&gt; <c:out value="${r.STATUS}"/></p></c:forEach>
<input type="submit" name="blockButton" value="Block"/> <input type="submit" name="unblockButton" value="Unblock"/></form>
</body></html>

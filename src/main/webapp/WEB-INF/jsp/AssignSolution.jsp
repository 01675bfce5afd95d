<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><body>
<h1><c:out value="${tabName}"/>: Assign Solutions</h1>
<form method="post" action="AccountView.do">
<input type="hidden" name="mode" value="assignSolutionsToAccount"/>
<p>Account CI <input name="accid" value="<c:out value="${param.accid}"/>"/> Solution <input name="itemId"/></p>
<p><input type="submit" value="Assign"/></p>
</form>
</body></html>

<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><body>
<h1><c:out value="${tabName}"/>: Zoho Assist</h1>
<form method="post" action="ZohoAssist.do"><input type="hidden" name="action" value="save"/>
Settings and authorization code <input name="items" size="90" value='{"code":"","client_id":"","client_secret":"","domain":"com"}'/>
<input type="submit" value="Save and connect"/></form>
<p><a href="ZohoAssist.do?action=get_zohoassist_details">Saved settings</a></p>
</body></html>

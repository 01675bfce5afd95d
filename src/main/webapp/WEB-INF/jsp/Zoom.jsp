<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><body>
<h1><c:out value="${tabName}"/>: Zoom</h1>
<form method="post" action="Zoom.do"><input type="hidden" name="action" value="save"/>
Settings <input name="items" size="90" value='{"client_id":"","client_secret":"","signin_email":""}'/> <input type="submit" value="Save"/></form>
<p><a href="Zoom.do?action=get_zoom_details">Saved settings</a></p>
</body></html>

<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><body>
<h1>Import CI relationships</h1>
<p>The CSV's first line names the columns: CI Name, Relationship, Related CI, Account.</p>
<form method="post" action="ImportCIRelationships.do"><textarea name="csvContent" rows="10" cols="80"></textarea>
<input type="submit" value="Import"/></form>
</body></html>

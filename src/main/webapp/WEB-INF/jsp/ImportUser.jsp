<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><body>
<h1>Import <c:out value="${ciTypeName}"/>s</h1>
<p class="success"><c:out value="${operation_success}"/></p><p class="failed"><c:out value="${operation_failed}"/></p>
<p>The CSV's first line names the columns: Name, Login Name, E-Mail, Department, Site, Account.</p>
<form method="post" action="ImportUser.do"><input type="hidden" name="step" value="upload"/>
<textarea name="csvContent" rows="10" cols="80"></textarea>
<p>Site <select name="siteId"><c:forEach items="${siteList}" var="site"><option value="<c:out value="${site.id}"/>"><c:out value="${site.name}"/></option></c:forEach></select></p>
<p><input type="radio" name="siteSelect" value="1" checked="checked"/> Account <select name="accountName"><c:forEach items="${accountList}" var="account"><option value="<c:out value="${account.id}"/>"><c:out value="${account.name}"/></option></c:forEach></select></p>
<p><input type="radio" name="siteSelect" value="0"/> Account from the CSV <input type="checkbox" name="accountInCsv" value="true"/></p>
<input type="submit" value="Next"/></form>
</body></html>

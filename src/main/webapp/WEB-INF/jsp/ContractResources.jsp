<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><body>
<h1>Resources of contract <c:out value="${contractID}"/></h1>
<form action="ContractResources.do"><input type="hidden" name="contractID" value="<c:out value='${contractID}'/>">
<input name="searchString" value="<c:out value='${form.searchString}'/>"> <button>Search</button></form>
<ul id="resources"><c:forEach var="name" items="${resourceList}"><li><c:out value="${name}"/></li></c:forEach></ul>
</body></html>

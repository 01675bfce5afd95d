<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><body>
<c:set var="props" value="${ciInfo[0]}"/>
<h1>New <c:out value="${props[1]}"/></h1>
<p class="success"><c:out value="${operation_success}"/></p><p class="failed"><c:out value="${operation_failed}"/></p>
<form method="post" action="AddCI.do"><input type="hidden" name="mode" value="save"/><input type="hidden" name="ciTypeId" value="<c:out value="${props[0]}"/>"/>
<p>Name <input name="ciName"/></p><p>Description <input name="description"/></p>
<c:forEach items="${props[6]}" var="list"><p><c:out value="${list.key}"/> <select name="siteId">
<c:forEach items="${list.value}" var="option"><option value="<c:out value="${option.key}"/>"><c:out value="${option.value}"/></option></c:forEach>
</select></p></c:forEach>
<p>Fields of the type:<c:forEach items="${props[3]}" var="label"> <c:out value="${label}"/>;</c:forEach></p>
<input type="submit" value="Save"/></form>
</body></html>

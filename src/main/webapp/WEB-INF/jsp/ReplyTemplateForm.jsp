<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><body>
<h1><c:out value="${tabName}"/>: Reply Template</h1>
<p>Name: <c:out value="${templateName}"/></p>
<p>Content: <c:out value="${templateContent}"/></p>
<p>Placeholders:</p>
<ul>
<c:forEach var="placeholder" items="${replyCustomizationList}"><li><c:out value="${placeholder.id}"/> <c:out value="${placeholder.name}"/></li></c:forEach>
</ul>
</body></html>

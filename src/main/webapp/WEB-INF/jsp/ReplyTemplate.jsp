<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><body>
<h1><c:out value="${tabName}"/>: Reply Templates</h1>
<ul>
<c:forEach var="template" items="${templates}"><li><a href="ReplyTemplate.do?mode=edit&amp;id=<c:out value="${template.key}"/>"><c:out value="${template.value}"/></a></li></c:forEach>
</ul>
<p><a href="ReplyTemplate.do?mode=new">New template</a></p>
</body></html>

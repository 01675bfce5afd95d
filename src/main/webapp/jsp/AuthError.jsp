<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<% response.setStatus(HttpServletResponse.SC_FORBIDDEN); %>
<html><body>
<h1>Not authorized</h1>
<p>You are not authorized to perform this operation.</p>
</body></html>

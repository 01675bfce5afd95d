<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><body>
<h1><c:out value="${tabName}"/>: Bill Rules</h1>
<%@ include file="Messages.jspf" %>
<p><a href="BillRules.do?mode=add">New bill rule</a></p>
<% out.flush(); com.adventnet.client.view.web.ViewRunner.render("BillRuleList", request, response); %>
<form method="post" action="BillRules.do">
Ids: <input name="checkbox"> Copy as: <input name="copyToBillRuleName">
<button name="copyBillRules" value="copyBillRules">Copy</button> <button name="deleteBillRules" value="deleteBillRules">Delete</button>
</form>
</body></html>

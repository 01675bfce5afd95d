<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<div id="ruleDiv_<c:out value="${values.critId}"/>">
<h2><c:out value="${values.criteria}"/></h2>
<c:choose><c:when test="${values.popup == 'selectBox'}"><select name="<c:out value="${values.element1}"/>" multiple="multiple"><c:forEach var="item" items="${itemArrayList}"><option value="<c:out value="${item.id}"/>"><c:out value="${item.name}"/></option></c:forEach></select></c:when>
<c:otherwise><input type="text" name="<c:out value="${values.element1}"/>"/><c:forEach var="item" items="${itemArrayList}"> <span class="hint"><c:out value="${item.name}"/></span></c:forEach></c:otherwise></c:choose>
</div>

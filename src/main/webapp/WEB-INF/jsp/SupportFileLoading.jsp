<%@ page contentType="text/html; charset=UTF-8" import="com.adventnet.mspdesk.util.SupportToolUtil" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %><%
	SupportToolUtil supportTools = SupportToolUtil.getInstance();
	if (supportTools.areImproperJARsPresent()) {
		request.setAttribute("improperJARMessage", supportTools.getImproperJARMessage(request));
	}
%>
<html><body>
<h1>Support file</h1>
<p>The support file <c:out value="${sessionScope.fileName}"/> has been created in the folder support of the server's home folder.</p>
<c:if test="${not empty improperJARMessage}"><p><c:out value="${improperJARMessage}"/></p></c:if>
</body></html>

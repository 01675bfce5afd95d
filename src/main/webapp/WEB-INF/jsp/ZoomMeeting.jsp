<%@ page contentType="text/html; charset=UTF-8" %><%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><body>
<h1>Zoom meeting</h1>
<form method="post" action="ZoomMeeting.do"><input type="hidden" name="woID" value="<c:out value="${param.woID}"/>"/>
Subject <input name="reqSubject" value="<c:out value="${param.reqSubject}"/>"/> Invite (e-mail) <input name="targetEmail"/>
<input type="submit" value="Start meeting"/></form>
</body></html>

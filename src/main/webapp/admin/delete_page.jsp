<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<html><head><title>Delete page</title></head>
<body>
<h1>Delete page ${fn:escapeXml(navPage.name)}</h1>
<p class="error">${error_message}</p>
<form method="post" action="/page">
    <input type="hidden" name="acton" value="deletePage"/>
    <input type="hidden" name="id" value="${empty navPage.id ? fn:escapeXml(param.id) : navPage.id}"/>
    <input type="hidden" name="returnList" value="${fn:escapeXml(returnList)}"/>
    <input type="submit" name="submit" value="Delete"/>
</form>
</body></html>

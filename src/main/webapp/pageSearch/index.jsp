<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<html><head><title>Search pages</title></head>
<body>
<h1>Search pages</h1>
<p class="error">${error_message}</p>
<form method="get" action="/pageSearch">
    <input type="hidden" name="acton" value="search"/>
    <input type="text" name="keywords" value="${fn:escapeXml(pageSearchBean.keywords)}"/>
    <input type="submit" value="Search"/>
</form>
</body></html>

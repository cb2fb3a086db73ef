<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<html><head><title>Edit section</title></head>
<body>
<h1>Edit section</h1>
<p class="error">${error_message}</p>
<form method="post" action="/page">
    <input type="hidden" name="acton" value="section"/>
    <input type="hidden" name="id" value="${sectionId}"/>
    Name <input type="text" name="name" value="${fn:escapeXml(section.name)}"/>
    <input type="submit" name="submit" value="Save"/>
</form>
</body></html>

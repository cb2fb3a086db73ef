<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<html><head><title>Upload a file</title></head>
<body>
<h1>Upload a file</h1>
<p class="error">${error_message}</p>
<form method="post" action="/upload" enctype="multipart/form-data">
    <input type="hidden" name="acton" value="upload"/>
    <input type="hidden" name="parentId" value="${fn:escapeXml(param.pageId)}"/>
    <input type="hidden" name="returnPage" value="${fn:escapeXml(returnPage)}"/>
    Name <input type="text" name="name"/><br/>
    Description <input type="text" name="description"/><br/>
    <label><input type="checkbox" name="isPublic" value="true"/> Public</label><br/>
    File <input type="file" name="attachment"/><br/>
    <input type="submit" value="Upload"/>
</form>
</body></html>

<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<html><head><title>Upload</title></head>
<body><h1>Upload</h1><p class="error">${error_message}</p>
<c:if test="${not empty param.link}"><p><a id="link" href="${fn:escapeXml(param.link)}">${fn:escapeXml(param.link)}</a></p></c:if>
</body></html>

<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<html><head><title>${fn:escapeXml(promo.name)}</title></head>
<body><h1>${fn:escapeXml(promo.name)}</h1><div class="promo">${promo.body}</div></body></html>

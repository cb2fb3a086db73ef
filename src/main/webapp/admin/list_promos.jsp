<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<%@ taglib prefix="sql" uri="http://java.sun.com/jsp/jstl/sql" %>
<sql:query var="promos" dataSource="jdbc/garlemex">SELECT promo_id, name FROM promo ORDER BY sort_order, name</sql:query>
<html><head><title>Promos</title></head>
<body>
<h1>Promos</h1>
<p class="error">${error_message}</p>
<ul>
<c:forEach items="${promos.rows}" var="p">
    <li><a href="/page?acton=promo&amp;id=${p.promo_id}">${fn:escapeXml(p.name)}</a></li>
</c:forEach>
</ul>
<p><a href="/page?acton=promo">New promo</a></p>
</body></html>

<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<html><head><title>Pages</title></head>
<body>
<h1>Pages</h1>
<p class="error">${error_message}</p>
<c:set var="pages" value="${pageAdmin.getPageHierarchy()}"/>
<ul>
<c:forEach items="${pages.orderedKeys()}" var="k">
    <li id="id${k}"><a href="/page/${k}">${fn:escapeXml(pages[k])}</a>
        [<a href="/page?acton=page&amp;id=${k}&amp;returnList=1">edit</a>]
        [<a href="/page?acton=page&amp;parentId=${k}&amp;returnList=1">add child</a>]
        [<a href="/page?acton=deletePage&amp;id=${k}&amp;returnList=1">delete</a>]</li>
</c:forEach>
</ul>
<p><a href="/page?acton=section">New section</a> | <a href="/admin/list_promos.jsp">Promos</a></p>
</body></html>

<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<html><head><title>Edit promo</title></head>
<body>
<h1>Edit promo</h1>
<p class="error">${error_message}</p>
<c:set var="pages" value="${pageAdmin.getPageHierarchy()}"/>
<form method="post" action="/page">
    <input type="hidden" name="acton" value="promo"/>
    <input type="hidden" name="id" value="${promo.id}"/>
    Name <input type="text" name="name" value="${fn:escapeXml(promo.name)}"/><br/>
    Body<br/><textarea name="body" rows="6" cols="60">${fn:escapeXml(promo.body)}</textarea><br/>
    Shown on<br/>
    <c:forEach items="${pages.orderedKeys()}" var="k">
        <label><input type="checkbox" name="pageId:${k}" value="true"
            <c:forEach items="${promo.pageIds}" var="pid"><c:if test="${pid == k}">checked</c:if></c:forEach>/>
            ${fn:escapeXml(pages[k])}</label><br/>
    </c:forEach>
    <input type="submit" name="submit" value="Save"/>
</form>
</body></html>

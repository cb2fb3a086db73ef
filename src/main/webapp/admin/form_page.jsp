<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<%@ taglib prefix="fmt" uri="http://java.sun.com/jsp/jstl/fmt" %>
<%@ page import="com.garlemex.servlets.Lists, com.garlemex.servlets.content.PageController" %>
<%
    Lists lists = (Lists) application.getAttribute("lists");
    pageContext.setAttribute("sections", lists.get(PageController.QRY_SECTIONS));
    pageContext.setAttribute("templates", lists.get(PageController.QRY_TEMPLATES, "(none)"));
%>
<html><head><title>Edit page</title></head>
<body>
<h1>Edit page</h1>
<p class="error">${error_message}</p>
<form method="post" action="/page">
    <input type="hidden" name="acton" value="page"/>
    <input type="hidden" name="isSubmit" value="true"/>
    <input type="hidden" name="id" value="${navPage.id}"/>
    <input type="hidden" name="returnList" value="${fn:escapeXml(returnList)}"/>
    Parent <input type="text" name="parentId" value="${empty navPage.parentId ? fn:escapeXml(param.parentId) : navPage.parentId}"/><br/>
    Name <input type="text" name="name" value="${fn:escapeXml(navPage.name)}"/><br/>
    Keywords <input type="text" name="keywords" value="${fn:escapeXml(navPage.keywords)}"/><br/>
    Link <input type="text" name="link" value="${fn:escapeXml(navPage.link)}"/><br/>
    Section <select name="sectionId">
        <c:forEach items="${sections.orderedKeys()}" var="k">
            <option value="${k}" ${k == navPage.sectionId ? 'selected' : ''}>${fn:escapeXml(sections[k])}</option>
        </c:forEach>
    </select><br/>
    Template <select name="templateId">
        <c:forEach items="${templates.orderedKeys()}" var="k">
            <option value="${k}" ${k == navPage.templateId ? 'selected' : ''}>${fn:escapeXml(templates[k])}</option>
        </c:forEach>
    </select><br/>
    Sort order <input type="text" name="sortOrder" value="${navPage.sortOrder}"/><br/>
    <label><input type="checkbox" name="loginRequired" value="true" ${navPage.loginRequired ? 'checked' : ''}/> Login required</label><br/>
    <label><input type="checkbox" name="display" value="true" ${navPage.display ? 'checked' : ''}/> Display</label><br/>
    Expires (MM/DD/YYYY) <input type="text" name="expireDate" value="<fmt:formatDate value="${navPage.expireDate}" pattern="MM/dd/yyyy"/>"/><br/>
    Vanity URLs<br/>
    <c:forEach items="${navPage.vanityUrls}" var="v">
        <input type="text" name="vanityUrl:${v.id}" value="${fn:escapeXml(v.vanityUrl)}"/><br/>
    </c:forEach>
    <input type="text" name="vanityUrl:" value=""/><br/>
    Content<br/>
    <textarea name="content" rows="15" cols="80">${fn:escapeXml(navPage.content)}</textarea><br/>
    <input type="submit" value="Save"/>
</form>
</body></html>

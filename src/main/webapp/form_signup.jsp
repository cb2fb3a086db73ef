<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<%@ page import="com.garlemex.servlets.Lists, com.garlemex.servlets.newsletter.NewsletterController" %>
<%
    Lists lists = (Lists) application.getAttribute("lists");
    pageContext.setAttribute("topics", lists.get(NewsletterController.NEWSLETTER_TOPICS));
%>
<html><head><title>Newsletter signup</title></head>
<body>
<h1>Newsletter signup</h1>
<p class="error">${error_message}</p>
<form method="post" action="/signup">
    <input type="hidden" name="acton" value="signup"/>
    <input type="hidden" name="returnPage" value="${fn:escapeXml(returnPage)}"/>
    Topic <select name="topicId">
        <c:forEach items="${topics.orderedKeys()}" var="k"><option value="${k}">${fn:escapeXml(topics[k])}</option></c:forEach>
    </select><br/>
    Email <input type="text" name="email"/>
    <input type="submit" value="Sign up"/>
</form>
</body></html>

<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<%@ page import="com.garlemex.servlets.Lists, com.garlemex.servlets.newsletter.NewsletterController" %>
<%
    Lists lists = (Lists) application.getAttribute("lists");
    pageContext.setAttribute("topics", lists.get(NewsletterController.NEWSLETTER_TOPICS_ADMIN));
%>
<html><head><title>Send a newsletter</title></head>
<body>
<h1>Send a newsletter</h1>
<p class="error">${error_message}</p>
<form method="post" action="/signup">
    <input type="hidden" name="acton" value="newsletter"/>
    Topic <select name="topicId">
        <c:forEach items="${topics.orderedKeys()}" var="k"><option value="${k}">${fn:escapeXml(topics[k])}</option></c:forEach>
    </select><br/>
    Subject <input type="text" name="subject"/><br/>
    Message<br/><textarea name="message" rows="10" cols="60"></textarea><br/>
    <input type="submit" value="Send"/>
</form>
</body></html>

<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<%@ taglib prefix="sql" uri="http://java.sun.com/jsp/jstl/sql" %>
<c:set var="teamSectionId" value="${empty sectionId ? param.sectionId : sectionId}"/>
<c:if test="${not empty teamSectionId}">
<sql:query var="assigned" dataSource="jdbc/garlemex">
    SELECT u.user_id, u.username FROM app_user u, nav_section_team t
    WHERE t.user_id = u.user_id AND t.section_id = ? ORDER BY u.username
    <sql:param value="${teamSectionId + 0}"/>
</sql:query>
<sql:query var="unassigned" dataSource="jdbc/garlemex">
    SELECT u.user_id, u.username FROM app_user u WHERE u.user_id NOT IN
    (SELECT t.user_id FROM nav_section_team t WHERE t.section_id = ?) ORDER BY u.username
    <sql:param value="${teamSectionId + 0}"/>
</sql:query>
</c:if>
<html><head><title>Section team</title></head>
<body>
<h1>Section team</h1>
<p class="error">${error_message}</p>
<form method="post" action="/page">
    <input type="hidden" name="acton" value="setTeam"/>
    <input type="hidden" name="sectionId" value="${fn:escapeXml(teamSectionId)}"/>
    Not on the team<br/>
    <select name="unassigned" multiple="multiple" size="8">
        <c:forEach items="${unassigned.rows}" var="u"><option value="${u.user_id}">${fn:escapeXml(u.username)}</option></c:forEach>
    </select>
    <input type="submit" name="addToTeam" value="Add to team"/><br/>
    On the team<br/>
    <select name="assigned" multiple="multiple" size="8">
        <c:forEach items="${assigned.rows}" var="u"><option value="${u.user_id}">${fn:escapeXml(u.username)}</option></c:forEach>
    </select>
    <input type="submit" name="removeFromTeam" value="Remove from team"/>
</form>
</body></html>

<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<html><head><title>Sign in</title></head>
<body>
<h1>Sign in</h1>
<p class="error">${error_message}</p>
<form method="post" action="/login">
    <input type="hidden" name="nextPage" value="${fn:escapeXml(empty nextPage ? param.nextPage : nextPage)}"/>
    Username <input type="text" name="username"/>
    Password <input type="password" name="password"/>
    <input type="submit" value="Sign in"/>
</form>
</body></html>

<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>Garlemex</title></head>
<body>
<h1>Garlemex</h1>
<p>${error_message}</p>
<ul>
    <li><a href="/page/0">Home page</a></li>
    <li><a href="/pageSearch/index.jsp">Search pages</a></li>
    <li><a href="/signup">Newsletter signup</a></li>
    <li><a href="/admin/pages.jsp">Pages (admin)</a></li>
    <li><a href="/login/index.jsp">Sign in</a></li>
</ul>
</body></html>

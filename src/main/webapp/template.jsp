<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<html><head><title>${navPage.name}</title><link rel="stylesheet" href="/style.css"/></head>
<body>
<h1>${navPage.name}</h1>
<p class="message">${error_message}</p>
<div class="content">${content}</div>
<c:forEach items="${pageAdmin.getPromos(navPage)}" var="promo">
    <div class="promo"><h3>${promo.name}</h3>${promo.body}</div>
</c:forEach>
</body></html>

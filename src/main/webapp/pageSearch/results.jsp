<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core" %>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions" %>
<c:set var="controller" value="${applicationScope.pageSearch}"/>
<c:set var="results" value="${controller.getResults(pageSearchBean)}"/>
<c:set var="perPage" value="${controller.resultsPerPage}"/>
<c:set var="first" value="${pageSearchBean.page * perPage}"/>
<html><head><title>Search results</title></head>
<body>
<h1>Search results</h1>
<p class="error">${error_message}</p>
<p>${results.numRows} found for "${fn:escapeXml(pageSearchBean.keywords)}", page <span id="page">${pageSearchBean.page}</span>,
    sorted <span id="sort">${pageSearchBean.sortAscending ? 'ascending' : 'descending'}</span></p>
<table>
    <tr><th><a href="/pageSearch?acton=sort&amp;sortBy=default">Page</a></th><th>Content</th><th>Date</th></tr>
    <c:forEach items="${results.rows}" var="row" begin="${first}" end="${first + perPage - 1}">
        <tr class="result"><td><a href="${fn:escapeXml(row[2])}">${fn:escapeXml(row[1])}</a></td>
            <td>${fn:escapeXml(row[3])}</td><td>${row[5]}</td></tr>
    </c:forEach>
</table>
<p><a href="/pageSearch?acton=previous">previous</a>
    <c:forEach begin="0" end="${(results.numRows - 1) / perPage}" var="n">
        <a href="/pageSearch?acton=page&amp;pageNum=${n}">${n + 1}</a>
    </c:forEach>
    <a href="/pageSearch?acton=next">next</a>
    | <a href="/pageSearch?acton=download">download</a>
    | <a href="/pageSearch?acton=reset">new search</a></p>
</body></html>

<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions"%>
<%@ taglib prefix="pe" uri="http://www.melvitix.com.cn/pe/tags"%>
<%@ taglib prefix="page" uri="http://www.melvitix.com.cn/pe/tags/page"%>
<%-- paging over the accounts (List), two rows a page: by offset (currentIndex: indexPage, and a PageBean's controls),
     or after a key (lastAcno, the last account shown: dummyKeyPage with ?paging=key, the dummy-key PageBean with
     ?paging=keyBean). The scripts of indexPage and of both dummy-key paginations write into document.forms[0],
     so each of them is the first form of its own view; combinedPage is told its form (formName). --%>
<html><head><title>Paging tags</title></head>
<body>
<p id="views"><a href="tagPaging.do">offset</a> <a href="tagPaging.do?paging=key">key</a> <a href="tagPaging.do?paging=keyBean">key (PageBean)</a></p>
<c:set var="size" value="${empty param.pageSize ? 2 : param.pageSize}"/>
<c:set var="from" value="${empty param.currentIndex ? 0 : param.currentIndex}"/>
<c:set var="n" value="0"/>
<ul id="rows"><c:forEach var="row" items="${List}" begin="${from}"><c:if test="${n < size && (empty param.lastAcno || row.ACNO > param.lastAcno)}"><li>${row.ACNO}</li><c:set var="n" value="${n + 1}"/><c:set var="last" value="${row.ACNO}"/></c:if></c:forEach></ul>
<c:set var="key" value="${last < List[fn:length(List) - 1].ACNO ? last : ''}"/>
<c:choose>
<c:when test="${param.paging == 'key'}">
<form method="post" action="tagPaging.do"><input type="hidden" name="paging" value="key"/>
<p id="dummyKeyPage"><pe:dummyKeyPage dummyKeyName="lastAcno" dummyKeyValue="${key}"/></p>
<p id="dummyKeyPageNo"><pe:dummyKeyPageNo/></p>
</form>
</c:when>
<c:when test="${param.paging == 'keyBean'}">
<form method="post" action="tagPaging.do"><input type="hidden" name="paging" value="keyBean"/>
<page:combinedDummyKeyPage dummyKeyName="lastAcno" dummyKeyValue="${key}"/>
<p id="dummyKeyBean"><page:dummyKeyPrevPage type="1" value="prev"/><page:dummyKeyNextPage type="1" value="next"/> <page:dummyKeyPageNo/></p>
</form>
</c:when>
<c:otherwise>
<form method="post" action="tagPaging.do">
<p id="indexPage"><pe:indexPage total="${fn:length(List)}" defaultPageSize="2"/></p>
<p id="indexPageNo"><pe:indexPageNo defaultPageSize="2"/></p>
</form>
<form method="post" action="tagPaging.do">
<page:combinedPage total="${fn:length(List)}" pageSize="2" formName="forms[1]"/>
<p id="pageBean"><page:pageNo/>/<page:pageNumber/> (<page:recordNumber/>)</p>
<p id="pageButtons"><page:topPage type="1" value="first"/><page:prevPage type="1" value="prev"/><page:nextPage type="1" value="next"/><page:bottomPage type="1" value="last"/></p>
<p id="pageLinks"><page:topPage type="2" value="first"/> <page:prevPage type="2" value="prev"/> <page:nextPage type="2" value="next"/> <page:bottomPage type="2" value="last"/></p>
<p id="gotoPage"><page:gotoPage type="1" value="go" insertContent2=""/></p>
<page:pageNoHidden/>
</form>
</c:otherwise>
</c:choose>
</body></html>

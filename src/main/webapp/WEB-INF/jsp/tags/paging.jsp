<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<%@ taglib prefix="fn" uri="http://java.sun.com/jsp/jstl/functions"%>
<%@ taglib prefix="pe" uri="http://www.melvitix.com.cn/pe/tags"%>
<%@ taglib prefix="page" uri="http://www.melvitix.com.cn/pe/tags/page"%>
<%-- paging over the accounts (List): index paging (currentIndex, pageSize), dummy-key paging, and a PageBean's controls --%>
<html><head><title>Paging tags</title></head>
<body>
<form method="post" action="tagPaging.do">
<c:set var="size" value="${empty param.pageSize ? 2 : param.pageSize}"/>
<c:set var="from" value="${empty param.currentIndex ? 0 : param.currentIndex}"/>
<ul id="rows"><c:forEach var="row" items="${List}" begin="${from}" end="${from + size - 1}"><li>${row.ACNO}</li></c:forEach></ul>
<p id="indexPage"><pe:indexPage total="${fn:length(List)}" defaultPageSize="2"/></p>
<p id="indexPageNo"><pe:indexPageNo defaultPageSize="2"/></p>
<p id="dummyKeyPage"><pe:dummyKeyPage dummyKeyName="lastAcno" dummyKeyValue="${List[fn:length(List) - 1].ACNO}"/></p>
<p id="dummyKeyPageNo"><pe:dummyKeyPageNo/></p>
</form>
<form method="post" action="tagPaging.do">
<page:combinedPage total="${fn:length(List)}" pageSize="2" script="false"/>
<p id="pageBean"><page:pageNo/>/<page:pageNumber/> (<page:recordNumber/>)</p>
<p id="pageButtons"><page:topPage type="1" value="first"/><page:prevPage type="1" value="prev"/><page:nextPage type="1" value="next"/><page:bottomPage type="1" value="last"/></p>
<p id="gotoPage"><page:gotoPage type="1" value="go"/></p>
<page:pageNoHidden/>
</form>
<form method="post" action="tagPaging.do">
<page:combinedDummyKeyPage dummyKeyName="lastAcno" dummyKeyValue="${List[fn:length(List) - 1].ACNO}"/>
<p id="dummyKeyBean"><page:dummyKeyPrevPage type="1" value="prev"/><page:dummyKeyNextPage type="1" value="next"/> <page:dummyKeyPageNo/></p>
</form>
</body></html>

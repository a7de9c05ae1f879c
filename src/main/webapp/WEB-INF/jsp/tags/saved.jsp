<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<%@ taglib prefix="pe" uri="http://www.melvitix.com.cn/pe/tags"%>
<%-- data a page keeps for the next request: in hidden fields (saveMap, save), in the session's hidden-data queue
     (hiddenData: only its key travels), in the page-history queue (keepData2Queue), and on a request stack (push/pop) --%>
<html><head><title>Saved data</title></head>
<body>
<pe:push name="stack" value="${fromAcno}"/><pe:push name="stack" value="${toAcno}"/>
<p id="pop"><pe:pop name="stack" var="top"/>${top}</p>
<jsp:useBean id="_dataMap" class="java.util.HashMap" scope="request"/>
<c:set target="${_dataMap}" property="fromAcno" value="${fromAcno}"/><c:set target="${_dataMap}" property="amount" value="${amount}"/>
<pe:keepData2Queue trsName="tagSaved" fieldList="fromAcno,toAcno,amount"/>
<form method="post" action="tagSavedBack.do">
  <pe:saveMap fieldList="fromAcno,toAcno"/>
  <pe:save name="_savedItems"><pe:saveItem name="amount" value="${amount}"/></pe:save>
  <pe:hiddenData transactionId="tagSavedBack"/>
  <pe:deprecatedHiddenData/>
  <input type="submit"/>
</form>
</body></html>

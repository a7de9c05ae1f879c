<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<%@ taglib prefix="pe" uri="http://www.melvitix.com.cn/pe/tags"%>
<%-- the input page of tagErrors: after a greedy validation every failure is in the errorList tag (JSON); it writes
     nothing without failures, so the list is then [] --%>
<html><head><title>Errors</title></head>
<body>
<form method="post" action="tagErrors.do">
<pe:viewName viewName="tags/errors"/>
<input name="fromAcno" value="${fromAcno}"/> <input name="amount" value="${amount}"/>
<script>var errors = <pe:errorList/><c:if test="${empty requestScope._exceptionMessageList}">[]</c:if>;</script>
</form>
</body></html>

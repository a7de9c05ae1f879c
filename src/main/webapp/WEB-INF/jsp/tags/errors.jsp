<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="pe" uri="http://www.melvitix.com.cn/pe/tags"%>
<%-- the input page of tagErrors: after a greedy validation every failure is in the errorList tag (JSON) --%>
<html><head><title>Errors</title></head>
<body>
<form method="post" action="tagErrors.do">
<pe:viewName viewName="tags/errors"/>
<input name="fromAcno" value="${fromAcno}"/> <input name="amount" value="${amount}"/>
<script>var errors = <pe:errorList/>;</script>
</form>
</body></html>

<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<%@ taglib prefix="fmt" uri="http://java.sun.com/jsp/jstl/fmt"%>
<fmt:setBundle basename="config.web.messages"/>
<html><head><title><fmt:message key="calc.title"/></title></head>
<body>
<h1><fmt:message key="calc.negative"/></h1>
<p id="message"><c:out value="${message}"/></p>
<p><fmt:message key="calc.result"/>: <span id="result"><c:out value="${result}"/></span></p>
<p><a href="calcInput.do"><fmt:message key="calc.again"/></a></p>
</body></html>

<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<%@ taglib prefix="fmt" uri="http://java.sun.com/jsp/jstl/fmt"%>
<fmt:setBundle basename="config.web.messages"/>
<html><head><title><fmt:message key="order.title"/></title></head>
<body>
<h1><fmt:message key="order.done"/></h1>
<p id="order"><c:out value="${item}"/> × <c:out value="${quantity}"/></p>
<p><a href="orderStart.do"><fmt:message key="order.title"/></a></p>
</body></html>

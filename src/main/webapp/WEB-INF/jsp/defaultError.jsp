<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<%@ taglib prefix="fmt" uri="http://java.sun.com/jsp/jstl/fmt"%>
<fmt:setBundle basename="config.web.messages"/>
<html><head><title><fmt:message key="error.title"/></title></head>
<body>
<h1><fmt:message key="error.title"/></h1>
<p class="error"><c:out value="${_exceptionMessage}"/><c:out value="${errormessage}"/></p>
<p><a href="<c:url value="/index.jsp"/>"><fmt:message key="index.title"/></a></p>
</body></html>

<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<%@ taglib prefix="fmt" uri="http://java.sun.com/jsp/jstl/fmt"%>
<fmt:setBundle basename="config.web.messages"/>
<html><head><title><fmt:message key="invalid.title"/></title></head>
<body>
<h1><fmt:message key="invalid.title"/></h1>
<p><c:out value="${SecurityFilterExceptionMessage}"/></p>
<p id="type"><c:out value="${SecurityFilterExceptionType}"/>: <c:out value="${SecurityFilterExceptionParam}"/></p>
</body></html>

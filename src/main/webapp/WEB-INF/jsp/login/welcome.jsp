<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<%@ taglib prefix="fmt" uri="http://java.sun.com/jsp/jstl/fmt"%>
<fmt:setBundle basename="config.web.messages"/>
<html><head><title><fmt:message key="login.title"/></title></head>
<body>
<h1><fmt:message key="login.welcome"/> <span id="user"><c:out value="${userName}"/></span></h1>
<p><a href="accountList.do"><fmt:message key="account.title"/></a> · <a href="logout.do"><fmt:message key="login.logout"/></a></p>
</body></html>

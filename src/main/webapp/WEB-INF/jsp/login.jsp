<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<%@ taglib prefix="fmt" uri="http://java.sun.com/jsp/jstl/fmt"%>
<fmt:setBundle basename="config.web.messages"/>
<html><head><title><fmt:message key="login.title"/></title></head>
<body>
<h1><fmt:message key="login.title"/></h1>
<c:if test="${not empty _exceptionMessage}"><p class="error"><c:out value="${_exceptionMessage}"/></p></c:if>
<form method="post" action="login.do">
  <input type="hidden" name="_viewReferer" value="login"/>
  <fmt:message key="login.user"/> <input name="UserId" value="<c:out value="${UserId}"/>"/><br/>
  <fmt:message key="login.password"/> <input type="password" name="password"/><br/>
  <input type="submit" value="<fmt:message key="login.submit"/>"/>
</form>
</body></html>

<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<%@ taglib prefix="fmt" uri="http://java.sun.com/jsp/jstl/fmt"%>
<fmt:setBundle basename="config.web.messages"/>
<html><head><title><fmt:message key="calc.title"/></title></head>
<body>
<h1><fmt:message key="calc.title"/></h1>
<c:if test="${not empty _exceptionMessage}"><p class="error"><c:out value="${_exceptionMessage}"/></p></c:if>
<form method="post" action="calc.do">
  <input type="hidden" name="_viewReferer" value="calc/input"/>
  <fmt:message key="calc.name"/> <input name="name" value="<c:out value="${name}"/>"/><br/>
  <input name="a" value="<c:out value="${a}"/>" size="6"/>
  <select name="op"><option>+</option><option>-</option><option>*</option></select>
  <input name="b" value="<c:out value="${b}"/>" size="6"/>
  <input type="submit" value="<fmt:message key="calc.submit"/>"/>
</form>
</body></html>

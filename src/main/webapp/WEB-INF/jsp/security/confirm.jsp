<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<%@ taglib prefix="fmt" uri="http://java.sun.com/jsp/jstl/fmt"%>
<fmt:setBundle basename="config.web.messages"/>
<fmt:setBundle basename="config.web.security" var="sec"/>
<html><head><title><fmt:message bundle="${sec}" key="security.title"/></title></head>
<body>
<h1><fmt:message bundle="${sec}" key="security.title"/></h1>
<p><fmt:message key="transfer.from"/> <c:out value="${fromAcno}"/> <fmt:message key="transfer.to"/> <c:out value="${toAcno}"/>
  (<fmt:message bundle="${sec}" key="security.payee"/> <c:out value="${toName}"/>), <fmt:message key="transfer.amount"/> <c:out value="${amount}"/></p>
<p><img src="SecurityImage.do" alt=""/></p>
<form method="post" action="imageTransfer.do">
  <input type="hidden" name="fromAcno" value="<c:out value="${fromAcno}"/>"/>
  <input type="hidden" name="toAcno" value="<c:out value="${toAcno}"/>"/>
  <input type="hidden" name="amount" value="<c:out value="${amount}"/>"/>
  <fmt:message bundle="${sec}" key="security.code"/> <input name="PicSecurityToken" size="8"/>
  <input type="submit" value="<fmt:message key="transfer.submit"/>"/>
</form>
</body></html>

<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<%@ taglib prefix="fmt" uri="http://java.sun.com/jsp/jstl/fmt"%>
<%@ taglib prefix="pe" uri="http://www.melvitix.com.cn/pe/tags"%>
<fmt:setBundle basename="config.web.messages"/>
<html><head><title><fmt:message key="account.title"/></title></head>
<body>
<h1><fmt:message key="account.title"/></h1>
<c:if test="${not empty _exceptionMessage}"><p class="error"><c:out value="${_exceptionMessage}"/></p></c:if>
<table>
<c:forEach var="row" items="${List}">
  <tr><td><c:out value="${row.ACNO}"/></td><td><c:out value="${row.NAME}"/></td><td><c:out value="${row.BALANCE}"/></td></tr>
</c:forEach>
</table>
<form method="post" action="transfer.do">
  <pe:token/>
  <fmt:message key="transfer.from"/> <select name="fromAcno"><pe:option items="${List}" optionName="ACNO,NAME" optionValue="ACNO"/></select> <fmt:message key="transfer.to"/> <input name="toAcno" size="6"/>
  <fmt:message key="transfer.amount"/> <input name="amount" size="8"/>
  <input type="submit" value="<fmt:message key="transfer.submit"/>"/>
</form>
<p><a href="logout.do"><fmt:message key="login.logout"/></a></p>
</body></html>

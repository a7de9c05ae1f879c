<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<%@ taglib prefix="fmt" uri="http://java.sun.com/jsp/jstl/fmt"%>
<%@ taglib prefix="pe" uri="http://www.melvitix.com.cn/pe/tags"%>
<fmt:setBundle basename="config.web.messages"/>
<html><head><title><fmt:message key="order.title"/></title></head>
<body>
<h1><fmt:message key="order.title"/></h1>
<c:if test="${not empty _exceptionMessage}"><p class="error"><c:out value="${_exceptionMessage}"/></p></c:if>
<form method="post" action="orderInput.do">
  <pe:trsFlowId/>
  <pe:viewName viewName="order/input"/>
  <fmt:message key="order.item"/> <input name="item" value="<c:out value="${item}"/>"/>
  <fmt:message key="order.quantity"/> <input name="quantity" value="<c:out value="${quantity}"/>" size="4"/>
  <input type="submit" value="<fmt:message key="order.next"/>"/>
</form>
</body></html>

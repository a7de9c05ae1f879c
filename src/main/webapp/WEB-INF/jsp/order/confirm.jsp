<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<%@ taglib prefix="fmt" uri="http://java.sun.com/jsp/jstl/fmt"%>
<%@ taglib prefix="pe" uri="http://www.melvitix.com.cn/pe/tags"%>
<fmt:setBundle basename="config.web.messages"/>
<html><head><title><fmt:message key="order.title"/></title></head>
<body>
<h1><fmt:message key="order.confirm"/></h1>
<p><c:out value="${item}"/> × <c:out value="${quantity}"/></p>
<form method="post" action="orderConfirm.do">
  <pe:trsFlowId/>
  <input type="submit" value="<fmt:message key="order.confirm"/>"/>
</form>
<form method="post" action="orderCancel.do">
  <pe:trsFlowId/>
  <input type="submit" value="<fmt:message key="order.cancel"/>"/>
</form>
</body></html>

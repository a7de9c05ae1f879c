<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<%@ taglib prefix="fmt" uri="http://java.sun.com/jsp/jstl/fmt"%>
<fmt:setBundle basename="config.web.messages"/>
<html><head><title><fmt:message key="index.title"/></title></head>
<body>
<h1><fmt:message key="index.title"/></h1>
<ul>
  <li><a href="calcInput.do"><fmt:message key="calc.title"/></a></li>
  <li><a href="loginInput.do"><fmt:message key="login.title"/></a></li>
  <li><a href="orderStart.do"><fmt:message key="order.title"/></a></li>
  <li><a href="ping.do">ping</a> · <a href="ajax.do">ajax.js</a></li>
  <li><a href="calcInput.do?_locale=zh_CN">中文</a> · <a href="calcInput.do?_locale=en_US">English</a></li>
</ul>
</body></html>

<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<%@ taglib prefix="pe" uri="http://www.melvitix.com.cn/pe/tags"%>
<%@ taglib prefix="fu" uri="http://www.melvitix.com.cn/pe/functions"%>
<%-- form controls of the pe tags over the accounts (List) and the request's fields (acno, name, amount) --%>
<html><head><title>Form tags</title></head>
<body>
<h1><pe:message key="tags.form"/></h1>
<form method="post" action="tagForm.do">
  <pe:viewName viewName="tags/form"/>
  <pe:pageId/>
  <pe:hidden fieldList="acno,name,missing"/>
  <select name="acno" id="option"><pe:option items="${List}" optionName="ACNO,NAME" optionValue="ACNO" currentValue="${acno}"/></select>
  <select name="rich" id="optionEx"><pe:optionEx listResolverId="richAccounts" input="${100}" optionName="NAME" optionValue="ACNO"/></select>
  <span id="checkbox"><pe:checkbox fieldName="acno" items="${List}" optionName="NAME" optionValue="ACNO" currentValue="${acno}"/></span>
  <span id="radio"><pe:radio fieldName="acno" items="${List}" optionName="NAME" optionValue="ACNO" currentValue="${acno}"/></span>
  <input type="checkbox" name="c" value="6001" <pe:checked name="${acno}" value="6001"/>/>
  <option id="selected" value="6002" <pe:selected name="${acno}" value="6002"/>>6002</option>
  <span id="output"><pe:output value="${amount}" format="ZZZ,ZZ9"/></span>
  <span id="anchor"><pe:anchor value="${List[1]}" trsName="tagForm" fieldList="ACNO" keyName="NAME"/></span>
  <span id="msgEx"><pe:msgEx msgResolverId="greeting" input="${name}"/></span>
  <span id="msgExKey"><pe:msgEx msgResolverId="balanceState" input="${List[1].BALANCE}"/></span>
  <span id="size"><pe:size name="${List}"/></span>
  <span id="timestamp"><pe:timestamp/></span>
  <span id="fu">${fu:addAmount(List[1].BALANCE, amount)} ${fu:subtractAmount(List[1].BALANCE, 20)} ${fu:distance(null)} <jsp:useBean id="now" class="java.util.Date"/>${fu:distanceBetween(now, now)}</span>
</form>
</body></html>

<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<%@ taglib prefix="pe" uri="http://www.melvitix.com.cn/pe/tags"%>
<%-- conditions and loops of the pe tags over the accounts (List), the field "limit" and the logged-in user's role --%>
<html><head><title>Condition tags</title></head>
<body>
<ul id="menu"><pe:dynamicMenu var="item"><li><a href="${item.action}">${item.name}</a></li></pe:dynamicMenu></ul>
<pe:menuFilter role="customer" var="isCustomer"><p id="customer">customer menu</p></pe:menuFilter>
<ul id="rich"><pe:ruleLoop listResolverId="richAccounts" input="${limit + 0}" var="row"><li>${row.ACNO}</li></pe:ruleLoop></ul>
<ul id="over"><c:forEach var="row" items="${List}"><pe:ruleCheck ruleId="over" input="${row.BALANCE}" extra="${limit + 0}"><li>${row.ACNO}</li></pe:ruleCheck></c:forEach></ul>
<pe:instanceof value="${List}" className="java.util.List"><p id="instanceof">a list</p></pe:instanceof>
<pe:instanceof value="${limit}" className="java.util.List"><p id="instanceofNot">limit is a list</p></pe:instanceof>
<pe:dynamicVariable varResolverId="total"/>
<p id="dynamicVariable">${count} accounts, first ${first}</p>
<pe:contains value="${acnos}" contains="6003"><p id="contains">has 6003</p></pe:contains>
<pe:contains value="${acnos}" contains="6009"><p id="containsNot">has 6009</p></pe:contains>
</body></html>

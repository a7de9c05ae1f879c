<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<%@ taglib prefix="pe" uri="http://www.melvitix.com.cn/pe/tags"%>
<%-- tag.ext: populate fills the controls of its body from a model (the first account, then each account),
     const loads a dictionary of constantsMap, load an object of a Loader bean --%>
<html><head><title>Populate tags</title></head>
<body>
<pe:const var="currency_Source" name="currency" prepend="-"/>
<pe:load var="count" bean="accountCount"/>
<p id="count">${count}</p>
<c:set var="first" value="${List[0]}" scope="request"/>
<c:set var="currency" value="USD" scope="request"/>
<form id="one" method="post" action="tagExt.do">
<pe:populate using="first">
  <input type="text" name="NAME"/><input type="hidden" name="ACNO" value="x"/>
  <select name="currency"><option value="CNY">Yuan</option><option value="USD">Dollar</option></select>
</pe:populate>
<pe:populate><select name="currency" id="currencies"></select></pe:populate>
</form>
<table id="all"><pe:populate using="List"><tr><td><input type="text" name="ACNO"/></td><td><textarea name="NAME"></textarea></td></tr></pe:populate></table>
<%-- a source list drives the rows (index ACNO, the "#" field): without a using key each row has only its source --%>
<ul id="sourceRows"><pe:populate source="List" index="ACNO"><li><input type="checkbox" name="#"/><input type="text" name="NAME"/></li></pe:populate></ul>
</body></html>

<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="c" uri="http://java.sun.com/jsp/jstl/core"%>
<%@ taglib prefix="pe" uri="http://www.melvitix.com.cn/pe/tags"%>
<%@ taglib prefix="page" uri="http://www.melvitix.com.cn/pe/tags/page"%>
<%-- the request after saved.jsp: the hidden data restored by its key, the saved map carried on, the way back --%>
<html><head><title>Saved data posted back</title></head>
<body>
<p id="restored"><c:out value="${fromAcno}"/> <c:out value="${amount}"/></p>
<form method="post" action="tagSavedBack.do"><pe:saveMap/>
<p id="goBackLink"><page:goBackLink label="back"/></p>
<p id="goBackButton"><page:goBackButton label="back"/></p>
</form>
<p id="goBack"><input type="button" value="back" <page:goBack/>/></p>
</body></html>

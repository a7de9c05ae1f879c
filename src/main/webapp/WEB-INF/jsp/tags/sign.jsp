<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8"%>
<%@ taglib prefix="pe" uri="http://www.melvitix.com.cn/pe/tags"%>
<%-- the data a transfer signs (fields fromAcno, toAcno, amount), the signing control, downloads and WAP styles --%>
<html><head><title>Signing tags</title><pe:wcss/></head>
<body>
<form method="post" action="tagSign.do">
<p id="data2Sign"><pe:data2Sign fieldList="fromAcno,toAcno,amount"/></p>
<p id="data2SignTrs"><pe:data2Sign transactionId="transfer"/></p>
<p id="timestamp"><pe:timestamp/></p>
<p id="data2XmlSign"><pe:data2XmlSign transactionId="transfer" fieldList="fromAcno,toAcno,amount"/></p>
<p id="digitalSignature"><pe:digitalSignature/></p>
<p id="download"><pe:download fileType="pdf" action="accountReport.do">PDF</pe:download><pe:download fileType="csv" button="1" action="accountReport.do"/></p>
</form>
</body></html>

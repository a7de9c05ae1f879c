/*
 * Classifies a request as "xml", "wap" or null by checking the Accept header, then the
 * x-wap-profile header, then a client info attribute on the request.
 */
package com.melvitix.pe.channel.http.servlet;

import com.melvitix.pe.channel.http.HttpWapClientInfo;
import com.melvitix.pe.core.ClientInfo;

import javax.servlet.http.HttpServletRequest;

/**
 * 用于测试的客户类型解析器.
 *
 */
public class ClientTypeResolverForTest implements ClientTypeResolver {

    private String xmlAcceptType = "text/xml";

    public String getClientType(HttpServletRequest request) {
        String headAccept;
        if ((headAccept = request.getHeader("accept")) != null) {
            // The xml test comes first, so an Accept of "text/xml, text/vnd.wap.wml" yields "xml",
            // not "wap".
            if (headAccept.indexOf(xmlAcceptType) >= 0) {
                return "xml";
            } else if (headAccept.indexOf("vnd.wap") >= 0) {
                return "wap";
            }
        }
        String x_wap_profile;
        if ((x_wap_profile = request.getHeader("x-wap-profile")) != null) {
            return "wap";
        }

        // When this attribute is absent or is another ClientInfo type, the result is null.
        ClientInfo ci = (ClientInfo) request
                .getAttribute("_CSIIClientInfo");
        if (ci != null && ci instanceof HttpWapClientInfo) {
            return "wap";
        }
        return null;
    }

    public void setXmlAcceptType(String xmlAcceptType) {
        this.xmlAcceptType = xmlAcceptType;
    }

}

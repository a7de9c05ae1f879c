/*
 * Classifies a request as "xml" when Accept contains any configured XML type, as "wap" when Accept
 * contains "vnd.wap" or an x-wap-profile header is present, and as null otherwise.
 */
package com.melvitix.pe.channel.http.servlet;

import javax.servlet.http.HttpServletRequest;

/**
 * 兼容B2E、兼容C2C的客户类型解析器.
 *
 */
public class CompatiableClientTypeResolver implements ClientTypeResolver {

    /**
     * Checked in array order as substrings of Accept; setting an empty array turns off xml
     * detection.
     */
    private String[] xmlAcceptTypes = {"text/xml", "text/b2exml"};

    public String getClientType(HttpServletRequest request) {
        String headAccept;
        if ((headAccept = request.getHeader("accept")) != null) {
            for (int i = 0; i < xmlAcceptTypes.length; i++) {
            	// 如果设定的xmlAcceptTypes中的某一个包含在其中，则表示为XML格式。
                if (headAccept.indexOf(xmlAcceptTypes[i]) >= 0) {
                    return "xml";
                }
            }
            // 包含vnd.wap，则表示为WAP格式。
            if (headAccept.indexOf("vnd.wap") >= 0) {
                return "wap";
            }
        }
        // 如果包含x-wap-profile属性，则表示为WAP格式。
        String x_wap_profile;
        // Only the header's presence matters, so even an empty value yields "wap".
        if ((x_wap_profile = request.getHeader("x-wap-profile")) != null) {
            return "wap";
        }

        return null;
    }

    public void setXmlAcceptTypes(String[] xmlAcceptTypes) {
        this.xmlAcceptTypes = xmlAcceptTypes;
    }

}

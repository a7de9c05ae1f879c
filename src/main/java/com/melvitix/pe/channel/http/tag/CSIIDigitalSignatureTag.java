/*
 * Renders, for a JSP page, an HTML object element for a signing control and a script that sets its
 * CN property to a name taken from the client certificate. Settings are read once from
 * iesign.properties in a static block and shared by every tag instance. doStartTag writes the
 * markup and calls resolveCN, which finds the certificate through the request's _PEContext
 * attribute; the encodedCN setting decides whether that name is printed as is or Base64-encoded.
 */
package com.melvitix.pe.channel.http.tag;

import com.melvitix.pe.common.util.Base64;
import com.melvitix.pe.common.util.CsiiUtils;
import com.melvitix.pe.common.util.FileProperties;
import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.User;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.servlet.ServletRequest;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.jstl.fmt.LocalizationContext;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * 生成CSII签名控件的html标签。
 * 
 *
 */
public class CSIIDigitalSignatureTag extends TagSupport {

	/**
	 * Static, so all tag instances on all pages share these values.
	 */
	private static String classId = null;
	private static String codebase = null;
    private static boolean cnWithSN = true;
    private static boolean encodedCN = false;

	static {
		Properties prop = new FileProperties("/iesign.properties");
		classId = prop.getProperty("classid");
		codebase = prop.getProperty("codebase");
        String version = prop.getProperty("version");
        // The version is appended only when both keys exist and version is not blank, e.g.
        // codebase "a.cab" with version "1,0" becomes "a.cab#version=1,0".
        if (codebase != null && version != null && version.trim().length() > 0) {
            codebase = new StringBuilder(codebase)
                           .append("#version=").append(version)
                           .toString();
        }
        
        // A missing key keeps the default: cnWithSN stays true and encodedCN stays false.
        String cnWithSNStr = prop.getProperty("cnWithSN");
		if (cnWithSNStr != null) {
			cnWithSN = Boolean.parseBoolean(cnWithSNStr);
		}
		
		String encodedCNStr = prop.getProperty("encodedCN");
		if (encodedCNStr != null) {
			encodedCN = Boolean.parseBoolean(encodedCNStr);
		}
	}

	/**
	 * EVAL_PAGE lets the rest of the page carry on after the tag.
	 */
	public int doEndTag() throws JspException {
		return super.EVAL_PAGE;
	}

	/**
	 * Prints the markup and returns SKIP_BODY, so any tag body is ignored; an IOException from the
	 * writer becomes a JspException.
	 */
	public int doStartTag() throws JspException {
		try {
			this.pageContext.getOut().print(
					"<object id=\"iesign\" name=\"iesign\" classid=\"clsid:");
			this.pageContext.getOut().print(classId);
			this.pageContext.getOut().print("\" border=\"0\" codebase=\"");
			// Without a configured codebase, a fixed relative path is used instead.
			if (codebase != null) {
				this.pageContext.getOut().print(codebase);
				this.pageContext.getOut().print("\" ");
			} else {
				this.pageContext.getOut().print("./js/iesign.ocx\" ");
			}
			this.pageContext.getOut().print("> </object> ");
			this.pageContext.getOut().print("<script language=JavaScript> ");
			this.pageContext.getOut().print("iesign.CN=\"");
			if (encodedCN) {
				String cn = resolveCN(pageContext.getRequest(), cnWithSN);
				// Java's "Unicode" charset puts a two-byte byte-order mark first, so the copy
				// below keeps only the UTF-16 bytes of the name.
				byte[] tmpBytes = cn.getBytes("Unicode");
				byte[] cnBytes = new byte[tmpBytes.length - 2];
				System.arraycopy(tmpBytes, 2, cnBytes, 0, tmpBytes.length - 2);
				String encodedStr = Base64.byteArrayToBase64(cnBytes);
				this.pageContext.getOut().print(encodedStr);
			} else {
			    this.pageContext.getOut().print(resolveCN(pageContext.getRequest(), cnWithSN));
			}
			this.pageContext.getOut().print("\"; ");
			this.pageContext.getOut().print("</script>");
		} catch (IOException e) {
			throw new JspException("pe.http.tag_fail_to_write", e);
		}

		return super.SKIP_BODY;

	}

    /**
     * Takes the certificate from the logged-in user if there is one, otherwise asks CsiiUtils to
     * look it up from the context.
     */
    protected String resolveCN(ServletRequest request, boolean cnWithSN) {
        Context context = (Context)request.getAttribute("_PEContext");
        User user = context.getUser();
        Object clientCert;
        if (user != null) {
            clientCert = user.getClientCertificate();
        } else {
        	clientCert = CsiiUtils.getClientCertificate(context, null);
        }

        // Stays "invalid" when no certificate is found.
        String certCN = "invalid";

        if (clientCert != null) {
            if (cnWithSN) {
                certCN = CsiiUtils.getCNwithSN((X509Certificate)clientCert);
            } else {
                certCN = CsiiUtils.getCN((X509Certificate)clientCert);
            }
        }

        return certCN;
    }
    
    private String format(String nameSpace, Object value) {
        LocalizationContext lc =  TagUtil.getLocalizationContext(this.pageContext);
        ResourceBundle bundle = lc.getResourceBundle();
        String valueString = value.toString();
        if (nameSpace != null) {
        	valueString = nameSpace + "." + valueString;
        }
        try {
            valueString = bundle.getString(valueString);
        } catch (Exception e) {
        	if (nameSpace != null)
               return value.toString();
        }
        return valueString;

    }

}

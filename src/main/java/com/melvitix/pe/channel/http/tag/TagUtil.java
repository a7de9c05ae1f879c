package com.melvitix.pe.channel.http.tag;

import com.melvitix.pe.channel.http.UAProfile;
import com.melvitix.pe.channel.http.WAPClientInfo;
import com.melvitix.pe.core.ClientInfo;
import com.melvitix.pe.transform.stream.xml.XmlUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.jstl.core.Config;
import javax.servlet.jsp.jstl.fmt.LocalizationContext;

public class TagUtil {
	public static String[] names = { "p", "q" };

	public static String[] methods = { "METHOD_GET", "METHOD_POST" };

	public static String[] methods2 = { "GET", "POST" };

	/**
	 * Escapes the five XML special characters.
	 */
	public static String escapeXml(String text) {
		return XmlUtils.encode(text);
	}

	public static LocalizationContext getLocalizationContext(
			PageContext pageContext) {
		LocalizationContext locCtxt = null;
		// Searches the JSTL config scopes. A value of any other type also yields null.
		Object obj = Config
				.find(
						pageContext,
						"javax.servlet.jsp.jstl.fmt.localizationContext");
		if (obj == null) {
			return null;
		}
		if (obj instanceof LocalizationContext) {
			locCtxt = (LocalizationContext) obj;
		}
		return locCtxt;
	}

	/**
	 * A missing "_CSIIXHTML" attribute means plain HTML output.
	 */
	public static boolean getXHTMLFlag(PageContext pageContext) {
		Boolean xhtml = (Boolean) ((HttpServletRequest) pageContext
				.getRequest()).getAttribute("_CSIIXHTML");
		if (xhtml == null) {
			return false;
		} else {
			return xhtml.booleanValue();
		}
	}

	/**
	 * A true "_CSIIUsingJSPEL" turns EL evaluation in tags off. A false one, or no attribute,
	 * leaves it on.
	 */
	public static boolean isUsingELInTag(PageContext pageContext) {
		Boolean disableEL = (Boolean) ((HttpServletRequest) pageContext
				.getRequest()).getAttribute("_CSIIUsingJSPEL");
		if (disableEL == null) {
			// If no flag, then default to using EL.
			return true;
		} else {
			// If have flag, then returns the reverse.
			return !disableEL.booleanValue();
		}
	}

	/**
	 * An explicit "_CSIIJSDisabled" attribute wins. Otherwise only a WAPClientInfo can report
	 * JavaScript as disabled, and one with no UAProfile counts as disabled.
	 */
	public static boolean getJavaScriptDisabledFlag(PageContext pageContext) {

		Boolean cltJSDisabled = (Boolean) ((HttpServletRequest) pageContext
				.getRequest()).getAttribute("_CSIIJSDisabled");
		if (cltJSDisabled == null) {
			// If we don't have client info then we don't know whether JS is
			// disabled or not, and print out the JS code.
			ClientInfo cltInfo = (ClientInfo) ((HttpServletRequest) pageContext
					.getRequest()).getAttribute("_CSIIClientInfo");
			if (cltInfo == null) {
				return false;
			} else
			// If have client information, first check its type. If not
			// WAPClientInfo then
			// return disabled = false
			if (cltInfo instanceof WAPClientInfo) {
				// Now we have WAPClientInfo, check its UAProfile.
				UAProfile uaProfile = ((WAPClientInfo) cltInfo).getUAProfile();
				if (uaProfile == null) {
					// If no UAProfile, then we don't know whether it support JS
					// or not, return disabled = true
					return true;
				} else {
					// If have UAProfile then we consider its setting.
					return !uaProfile.isJavaScriptEnabled();
				}
			} else {
				return false;
			}
		} else {
			return cltJSDisabled.booleanValue();
		}
	}

}

package com.melvitix.pe.http.security;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

/**
 * Helpers of the security filters and controllers: the request dump for their logs, the
 * comma-separated name lists of their settings and the log time stamp.
 */
public class SecUtil {

	public static String request2String(HttpServletRequest request) {
		StringBuffer sb = new StringBuffer();
		sb.append("{\r\n");
		sb.append("remote address").append("=").append(request.getRemoteAddr()).append("\r\n");
		for (Enumeration headers = request.getHeaderNames(); headers.hasMoreElements();) {
			String name = (String) headers.nextElement();
			sb.append(name).append("=").append(request.getHeader(name)).append("\r\n");
		}
		sb.append("----------\r\n");
		for (Enumeration params = request.getParameterNames(); params.hasMoreElements();) {
			String name = (String) params.nextElement();
			sb.append(name).append("=").append(request.getParameter(name)).append("\r\n");
		}
		sb.append("}\r\n");
		return sb.toString();
	}

	/**
	 * "a, b,,c" gives {a, b, c}.
	 */
	public static Set string2set(String text) {
		Set set = new HashSet();
		if (text == null)
			return set;
		String[] items = text.split(",");
		for (int i = 0; i < items.length; i++) {
			String item = items[i].trim();
			if (item.length() > 0)
				set.add(item);
		}
		return set;
	}

	public static String currentTimeString() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
	}
}

/*
 * Chooses a transaction id. With WAP mode on and _trsmapping present, all its values are joined
 * and scanned for "buttonId=value;" entries. The first entry whose button parameter is in the
 * request decides the id. A value "trsId?(n,v)..." yields trsId, and a non-null map receives each
 * (n,v) pair. When there is no match or trsId is empty, it calls the superclass with a null map. A
 * value without "?" is returned as is, even when empty.
 */
package com.melvitix.pe.channel.http;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

/**
 * 扩展TrsId分析器，WAP模式下通过request parameter _trsmapping识别交易ID。
 *  <li>_trsmapping格式: buttonId=trsId?(name,value)(name,value); 按钮参数存在时选用对应的trsId，括号中的参数放入map。</li>
 *  <li>未匹配时使用父类的识别方式。</li>
 */
public class ExtendedTrsIdResolver extends TransactionIdResolver
	{
	private boolean wapEnabled = false;
	public static final String _trsmapping = "_trsmapping";
	/**
	 * For "ok=T01?(a,1);cancel=T02;" this gives ok→"T01?(a,1)" and cancel→"T02". An entry without
	 * a trailing semicolon is never matched.
	 */
	private static Pattern pattern = Pattern.compile("([^=;]{1,})=([^=;]{0,});");
	/**
	 * The name must be non-empty, but the value may be empty, so "(b,)" puts b→"".
	 */
	private static Pattern pattern2 = Pattern.compile("\\(([^(),]{1,}),([^(),]{0,})\\)");

	/* (non-Javadoc)
	 * @see com.melvitix.pe.channel.http.TransactionIdResolver#getIdentity(javax.servlet.http.HttpServletRequest, java.util.Map)
	 */
	public String getIdentity(HttpServletRequest request, Map map) {
		if (!wapEnabled) return super.getIdentity(request, null);
		String[] trsMappings = request.getParameterValues(_trsmapping);
		if (trsMappings == null ) return super.getIdentity(request, null);

		StringBuffer sb = new StringBuffer();
		
		for (int i = 0; i < trsMappings.length; i++) {
			// Values are joined without a separator, so each must end with its own semicolon.
			if (trsMappings[i] != null) sb.append(trsMappings[i]);
		}
		
		String trsMapping = sb.toString();

		if (trsMapping.length() > 0) {
			Matcher m1 = pattern.matcher(trsMapping);
			while (m1.find()) {
				String buttonId = m1.group(1);
				// Buttons absent from this request are skipped, so the first submitted button in
				// text order wins.
				if (request.getParameter(buttonId) == null) continue;
				if (log.isDebugEnabled()) log.debug("matched button: " + buttonId + " " + m1.group(2));

				if (map == null) {
					String value = m1.group(2);
					int offset = value.indexOf('?');
					
					if (offset == -1) {
						return value;
					}
					else {
						String trsId = value.substring(0, offset);

						if (trsId.length() > 0) return trsId;
						
						return super.getIdentity(request, null);
					}
				} else {
					String value = m1.group(2);
					int offset = value.indexOf('?');
					
					if (offset == -1) {
						return value;
					}
					else {
						String trsId = value.substring(0, offset);
						String tmpStr = value.substring(offset+1);
						Matcher m2 = pattern2.matcher(tmpStr);
						while (m2.find()) {
							map.put(m2.group(1), m2.group(2));
						}

						if (trsId.length() > 0) return trsId;
						
						return super.getIdentity(request, null);
					}
				}
				
			}
			
			return super.getIdentity(request, null);
		}
		else {
			// _trsmapping is empty
			return super.getIdentity(request, null);
		}
	}

	/**
	 * @param wapEnabled.
	 */
	public void setWapEnabled(boolean wapEnabled) {
		this.wapEnabled = wapEnabled;
	}

}

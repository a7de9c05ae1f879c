/*
 * Formats a Date as a quoted string in the configured SimpleDateFormat pattern, or as bare epoch
 * milliseconds when the pattern is L, and parses a Jackson node's text back the same way. Each
 * thread lazily gets its own SimpleDateFormat through the ThreadLocal, because a SimpleDateFormat
 * instance is not thread-safe.
 */
package com.melvitix.pe.transform.json;

import com.melvitix.pe.transform.TransformException;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/**
 * 描述：日期类元素
 * <p>
 * 当 pattern 为 L 时字段为长整型<br>
 * 值为 null 时格式化为 null
 */
public class JsonDate extends AbstractJsonElement {

	/**
	 * Changing the pattern after a thread has created its formatter does not change that thread's
	 * cached SimpleDateFormat.
	 */
	private String pattern = "yyyy-MM-dd";
	
	private ThreadLocal<SimpleDateFormat> tl = new ThreadLocal<SimpleDateFormat>(); 

	@SuppressWarnings("rawtypes")
	@Override
	protected void formatValue(OutputStream out, Object data, Map context)
			throws TransformException {
		try {
			if(data == null) {
				out.write(NULL);
			}
			else {
				// Data must be a Date; any other type makes this cast throw ClassCastException.
				Date date = (Date) data;
				if("L".equals(pattern)) {
					// For example, a Date 1500 ms after the epoch writes 1500 without quotes.
					out.write(String.valueOf(date.getTime()).getBytes());
				}
				else {
					SimpleDateFormat sdf = getSimpleDateFormat();
					String str = sdf.format(date);
					out.write(QUOTE);
					out.write(str.getBytes());
					out.write(QUOTE);
				}
			}
		} 
		catch (IOException e) {
			throw new TransformException(e);
		}
	}
	
	/**
	 * Creates the formatter on first use in each thread from the pattern at that moment, then
	 * reuses it.
	 */
	private SimpleDateFormat getSimpleDateFormat() {
		SimpleDateFormat sdf = tl.get();
		if(sdf == null) {
			sdf = new SimpleDateFormat(pattern);
			tl.set(sdf);
		}
		return sdf;
	}

	public String getPattern() {
		return pattern;
	}

	public void setPattern(String pattern) {
		this.pattern = pattern;
	}

	@SuppressWarnings("rawtypes")
	@Override
	protected Object parseValue(Object data, Map context)
			throws TransformException {
		if(data == null) {
			return null;
		}
		if(data instanceof JsonNode) {
			JsonNode node = (JsonNode) data;
			String s = node.asText();
			if("L".equals(pattern)) {
				// Text that is not numeric makes Long.parseLong throw NumberFormatException
				// directly.
				return new Date(Long.parseLong(s));
			}
			SimpleDateFormat sdf = getSimpleDateFormat();
			try {
				// ParseException is wrapped, so bad date text reaches callers as a
				// TransformException.
				return sdf.parse(s);
			} catch (ParseException e) {
				throw new TransformException(e);
			}
		}
		return null;
	}

}

package com.melvitix.pe.transform.stream.field;

import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.stream.Field;
import com.melvitix.pe.transform.stream.Util;

import java.sql.Timestamp;
import java.util.Map;

/**
 * 时间戳字段转换器。
 */
public class TimestampTransformer extends Field {

	private String pattern;

	/* (non-Javadoc)
	 * @see com.melvitix.pe.transform.stream.Field#format(java.lang.Object, java.util.Map)
	 */
	public Object format(Object obj, Map attributes) throws TransformException {
		try {
			obj = super.format(obj, attributes);
            if (obj == null)
                return null;
			if (obj instanceof java.util.Date) {
				if (getPattern() == null) {
					if (obj.getClass() != Timestamp.class) {
						obj = new java.sql.Timestamp(((java.util.Date) obj).getTime());
					}
					obj = ((java.sql.Timestamp) obj).toString();
				} else {
					obj = Util.dateToString((java.util.Date) obj, getPattern());
				}
			}
			if (!(obj instanceof String)) {
				throw new TransformException(getClass().getName() +
                        ".format unsupported type: " + getName() + "Class: " +
                        obj.getClass().getName());
			} else {
				obj = ((String) obj).getBytes(getEncoding());
			}
		} catch (final Exception e) {
			TransformException transformException = new TransformException(getClass().getName() + ".format error: " + getName(),e);
			throw transformException;
		}
		return obj;
	}

	/* (non-Javadoc)
	 * @see com.melvitix.pe.transform.stream.Field#parse(java.lang.Object, java.util.Map)
	 */
	public Object parse(Object obj, Map attributes) throws TransformException {
		try {
			byte[] bytes = (byte[]) obj;
			if (getPattern() == null) {
				obj = java.sql.Timestamp.valueOf(new String(bytes, getEncoding()));
			} else {
				java.util.Date dateObj = Util.stringToDate(new String(bytes, getEncoding()), getPattern());
				if (dateObj != null) {
					obj = new java.sql.Timestamp(dateObj.getTime());
				}
				else
				{
					obj = null;
				}
			}
		} catch (final Exception e) {
			TransformException transformException = new TransformException(getClass().getName() + ".parse error: " + getName(),e);
			throw transformException;
		}
		return obj;
	}

	/**
	 * 获取日期/时间戳格式。
	 * 
	 * @return 日期/时间戳格式，null表示熘失长度
	 */
	public String getPattern() {
		return pattern;
	}

	/**
	 * 设置日期/时间戳格式。
	 * 
	 * @param pattern 日期/时间戳格式，null表示熘失长度
	 */
	public void setPattern(String pattern) {
		this.pattern = pattern;
	}

	/**
	 * 返回时间戳字段转换后实际输出的长度。
	 * 
	 * @return 时间戳字段转换后实际输出的长度
	 */
	public int getRealLength() {
		if (getPattern() == null)
			throw new PeRuntimeException(getClass().getName() +
                         "pattern should be set for fix type" + getName());
		else
			return getPattern().length();
	}
}

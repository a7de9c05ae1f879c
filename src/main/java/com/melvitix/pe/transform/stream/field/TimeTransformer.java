package com.melvitix.pe.transform.stream.field;

import com.melvitix.pe.common.util.CsiiUtils;
import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.stream.Field;
import com.melvitix.pe.transform.stream.Util;

import java.util.Map;

/**
 * 时间字段转换器。
 */
public class TimeTransformer extends Field {

	private String pattern;

	/* (non-Javadoc)
	 * @see com.melvitix.pe.transform.stream.Field#format(java.lang.Object, java.util.Map)
	 */
	public Object format(Object obj, Map attributes) throws TransformException {
		try {
			obj = super.format(obj, attributes);
            if (obj == null)
                return null;
			if (obj instanceof java.sql.Time) {
				if (getPattern() == null) {
					obj = Util.scale(((java.sql.Time) obj).toString(), ":", 6);
				} else {
					obj = Util.dateToString((java.util.Date) obj, getPattern());
				}
			} else if (obj instanceof String && getPattern() != null){
				// 输入为字符串且需要转换格式时
				// 先滤掉输入中的分隔符[ -/.:]
				String tempObj = CsiiUtils.scale((String) obj, "/-: .", -1);
				// [ -/.:]
				String tempPattern = CsiiUtils.scale(getPattern(), "/-: .", -1);
				// 保证长度一致
				if(tempObj.length() != tempPattern.length()){
					throw new TransformException(getClass().getName() +
							".format input time doesnot match pattern",new Object[]{obj, getPattern()});
				}
				obj = Util.dateToString(Util.stringToDate(tempObj, tempPattern), getPattern());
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
				obj = Util.edit(new String(bytes, getEncoding()), "99:99:99");
				if (obj != null) {
					obj = java.sql.Time.valueOf((String) obj);
				}
				else
				{
					obj = null;
				}

			} else {
				java.util.Date dateObj = Util.stringToDate(new String(bytes, getEncoding()), getPattern());
				if (dateObj != null) {
					obj = new java.sql.Time(dateObj.getTime());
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
	 * 获取日期/时间格式。
	 * 
	 * @return 日期/时间格式，null表示6位定长(时分秒)
	 */
	public String getPattern() {
		return pattern;
	}

	/**
	 * 设置日期/时间格式。
	 * 
	 * @param pattern 日期/时间格式，null表示6位定长(时分秒)
	 */
	public void setPattern(String pattern) {
		this.pattern = pattern;
	}

	/**
	 * 返回时间字段转换后实际输出的长度。
	 * 
	 * @return 时间字段转换后实际输出的长度
	 */
	public int getRealLength() {
		if (getPattern() == null)
			return 6;
		else
			return getPattern().length();
	}
}

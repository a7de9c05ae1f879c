/*
 * Holds a single field's settings (optional flag, default value, length, alias, trim); its parse
 * and format only check for null and hand the value back.
 */
package com.melvitix.pe.transform.xml;

import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.TransformerElement;

import java.util.Map;

/**
 * XML节点信息
 */
public class XmlField extends TransformerElement implements AliasAware {
	private String defaultValue;
	/**
	 * Fields are optional unless configured otherwise, so by default null passes both parse and
	 * format.
	 */
	private boolean option = true;
	private int length;
	private String alias;
	private boolean trim = false;

	/**
	 * Returns the incoming value unchanged; null is accepted only while the field is optional.
	 */
	public Object parse(Object $target, Map $data) throws TransformException {
		if ($target == null && !isOption()) {
			throw new TransformException(this.getClass().getName() + ".parse this field can't be null: "
					+ this.getName() + " Class: " + (($target != null) ? $target.getClass().getName() : null));
		}
		return $target;
	}

	public Object format(Object $target, Map $data) throws TransformException {
		// The default replaces only null, not an empty string, and is applied before the required
		// check, so a required field that has a default never fails here.
		if (($target == null) && (this.getDefaultValue() != null)) {
			$target = this.getDefaultValue();
		}
		if (!isOption() && $target == null) {
			throw new TransformException(this.getClass().getName() + ".format this field can't be null: "
					+ this.getName() + " Class: " + (($target != null) ? $target.getClass().getName() : null));
		}
		return $target;
	}

	/**
	 * 获取Xml 节点 数据长度
	 * 
	 * @return Returns the length.
	 */
	public int getLength() {
		return this.length;
	}

	/**
	 * 获取数据长度
	 * 
	 * @return Returns the length.
	 */
	public int getRealLength() {
		// Returns the configured length as is.
		return this.getLength();
	}

	/**
	 * 设置Xml 节点 数据长度
	 * 
	 * @param length
	 *            The length to set.
	 */
	public void setLength(int length) {
		this.length = length;
	}

	public boolean isOption() {
		return this.option;
	}

	public void setOption(boolean option) {
		this.option = option;
	}

	/**
	 * 默认值
	 */
	public String getDefaultValue() {
		return this.defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	/**
	 * 设置别名
	 */
	public void setAlias(String alias) {
		this.alias = alias;
	}

	/**
	 * 获取别名
	 */
	public String getAlias() {
		return this.alias;
	}

	/**
	 * 是否需要去空格操作
	 */
	public boolean isTrim() {
		return trim;
	}

	public void setTrim(boolean trim) {
		this.trim = trim;
	}

}

package com.melvitix.pe.transform.sop;

import com.melvitix.pe.transform.InnerProperties;
import com.melvitix.pe.transform.ReverseInnerProperties;

import java.util.Map;

/**
 * Base for SOP fields: holds layout attributes shared by fixed and variable fields, with format
 * and parse supplied by subclasses.
 */
public abstract class Field implements Element {
	//变长字段长度字节的控制值
	static int CONTROL_LOW = 0xfb; //251;
	static int CONTROL_HIGH = 0xfe; //254;
	/**
	 * A 0xff length byte means this segment holds exactly CONTINUATION_LENGTH bytes and another
	 * length byte follows.
	 */
	static int CONTINUATION_MARK = 0xff; //255; 下一行也是这个字段，这行填满
	static int CONTINUATION_LENGTH = 0xfa; //250;
	//字段类型
	static final char TYPE_CODE_LOWER_N = 'n';
	static final char TYPE_CODE_N = 'N';
	static final char TYPE_CODE_L = 'L';
	static final char TYPE_CODE_D = 'D';
	static final char TYPE_CODE_S = 'S';
	static final char TYPE_DATE = 'Q';
	static final char TYPE_TIME = 'T';
	static final char TYPE_CODE_H = 'H';
	static final char TYPE_CODE_B = 'B';
	/**
	 * In FixedLenField this type is a two-byte big-endian binary value; the other types are text.
	 */
	static final char TYPE_INTEGER = 'I';

	private String fieldName; //名称
	private int len; //长度
	private char type; //类型
	private int scale; //小数位
	private int align; //对齐方式
	private char fillchar; //填充字符
	private int turnmode; //换行方式
	private String listName; //列表名称
	private int encrypt; //加密
	private String defaultValue; // 字段默认值
	private String convert; //数据转换

	public int getAlign() {
		return align;
	}
	public int getEncrypt() {
		return encrypt;
	}
	public char getFillchar() {
		return fillchar;
	}
	public int getLen() {
		return len;
	}
	public String getListName() {
		return listName;
	}
	public String getName() {
		return fieldName;
	}
	public int getScale() {
		return scale;
	}
	public int getTurnmode() {
		return turnmode;
	}
	public void setAlign(int i) {
		align = i;
	}
	public void setEncrypt(int i) {
		encrypt = i;
	}
	public void setFillchar(char i) {
		fillchar = i;
	}
	public void setLen(int i) {
		len = i;
	}
	public void setListName(String string) {
		listName = string;
	}
	public void setName(String string) {
		fieldName = string;
	}
	public void setScale(int i) {
		scale = i;
	}
	public void setTurnmode(int i) {
		turnmode = i;
	}
	/**
	 * Returns the type.
	 * @return char
	 */
	public char getType() {
		return type;
	}
	/**
	 * Sets the type.
	 * @param type The type to set
	 */
	public void setType(char type) {
		this.type = type;
	}
	
	
	/**
	 * Returns the defaultValue.
	 * @return String
	 */
	public String getDefaultValue() {
		return defaultValue;
	}
	/**
	 * Sets the defaultValue.
	 * @param defaultValue The defaultValue to set
	 */
	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	/**
	 * Sets the convert.
	 * @param convert The convert to set
	 */
	public void setConvert(String convert) {
		this.convert = convert;
	}

	/**
	 * Returns the convert.
	 * @return convert mode
	 */
	public String getConvert() {
		return convert;
	}

	protected Map mapping;
	protected Map reverseMapping;
	/**
	 * Forward and reverse tables come from the same resource. Both stay null until this is called,
	 * so readers must check for null.
	 */
	public void setMapping(String resource) {
		System.err.println(this.getClass().getName() + ":" + this.fieldName + ":" + resource);
		mapping = new InnerProperties(resource);
		reverseMapping = new ReverseInnerProperties(resource);
	}

}

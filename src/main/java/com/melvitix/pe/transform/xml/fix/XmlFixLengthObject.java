package com.melvitix.pe.transform.xml.fix;

import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.xml.XmlField;

import java.util.Map;

/**
 * 固定长度Object
 */
public class XmlFixLengthObject extends XmlFixLengthField{

	/**
	 * Set by each subclass constructor; every method that delegates to it needs it to be set.
	 */
	private XmlField wrappedField;


	/**
	 * Runs the wrapped field first, then this class's own step, and always returns null. Any
	 * failure is rethrown as a TransformException naming this field.
	 */
	public Object format(Object object, Map context) throws TransformException {
		Object o = null;
		try {
			wrappedField.format(object, context);
			super.format(object, context);
		} catch (Exception e) {
			TransformException ex = new TransformException(getClass().getName()
					+ ".format error: " + getName(), e);
			throw ex;
		}
		return o;
	}

	public Object parse(Object object, Map context) throws TransformException {
		Object o = null;
		try {
			// This class's own parse receives the wrapped field's result, not the raw input.
			object = wrappedField.parse(object, context);
			super.parse(object, context);
		} catch (Exception e) {
			TransformException ex = new TransformException(getClass().getName()
					+ ".parse error: " + getName(), e);
			throw ex;
		}
		return o;
	}

	/**
	 * Name, alias, length, option and default value are copied into both this field and the
	 * wrapped one, so the wrapped field must be set before these setters run.
	 */
	public void setName(String name) {
		super.setName(name);
		wrappedField.setName(name);
	}

	public void setAlias(String alias) {
		super.setAlias(alias);
		wrappedField.setAlias(alias);
	}
	
	public XmlField getField() {
		return wrappedField;
	}

	public void setField(XmlField field) {
		this.wrappedField = field;
	}

	public void setLength(int length) {
		super.setLength(length);
		this.getField().setLength(length);
	}

	public void setOption(boolean option) {
		super.setOption(option);
		this.getField().setOption(option);
	}
	
	public void setDefaultValue(String defaultValue) {
		super.setDefaultValue(defaultValue);
		this.getField().setDefaultValue(defaultValue);
	}

	public int getRealLength(){
		return wrappedField.getRealLength();
	}
	
	/**
	 * Trim lives only on the wrapped field.
	 */
	public boolean isTrim(){
		return getField().isTrim();
	}
	
	public void setTrim(boolean isTrim){
		getField().setTrim(isTrim);
	}
}

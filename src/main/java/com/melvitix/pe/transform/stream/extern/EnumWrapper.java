package com.melvitix.pe.transform.stream.extern;

/**
 * Stands for an enum constant whose class can't be loaded where the externalised data is parsed:
 * it keeps the class name and the constant's name.
 */
public class EnumWrapper {
	private String className;
	private String value;

	public void setClassName(String className) {
		this.className = className;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String toString() {
		return className + "." + value;
	}
}

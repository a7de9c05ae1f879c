/*
 * Abstract base for stream fields that carries the shared settings length, encoding, optional flag
 * and default value. Its format only handles a missing input: it substitutes the default value,
 * then rejects a null unless the field is optional, and otherwise passes the input through
 * unchanged for a subclass to encode. checkDate tests the current time against a list of date
 * windows.
 */
package com.melvitix.pe.transform.stream;

import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.TransformerElement;

import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import java.util.SimpleTimeZone;

public abstract class Field extends TransformerElement {
	private int length;
	private String encoding;
	private boolean option;
	private String defaultValue;
	/**
	 * This is a static switch for every Field. While it is false, each field reports "8859_1"
	 * whatever encoding it was given.
	 */
	public static boolean encodingEnabled = false;
	

	public Object format(Object in, Map context) throws TransformException {
		if (in == null) {
			if (getDefaultValue()!=null){
				in=getDefaultValue();
			}
			
			if (in == null) {
				// An optional field with no value and no default returns null.
				if (!this.isOption()){
					throw new TransformException(getClass().getName()
							+ ".format this field can't be null: "+this.getName());
					
				}
				
			} 
		} 
		return in;
	}

	public int getLength() {
		return length;
	}

	/**
	 * Subclasses may override this. The base simply returns the configured length.
	 */
	public int getRealLength() {
		return getLength();
	}

	public void setLength(int length) {
		this.length = length;
	}

	public String getEncoding() {
		if (encodingEnabled) {
			return encoding;
		} else {
			return "8859_1";
		}
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public boolean isOption() {
		return option;
	}

	public void setOption(boolean b) {
		option = b;
	}
	public String getDefaultValue() {
		return defaultValue;
	}
	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}
	
	/**
	 * value is a comma-separated list of begin:end windows, either side of which may be empty to
	 * leave it open. The method returns true if now lies strictly inside any window, and a null
	 * value always passes.
	 */
	protected boolean checkDate(String value){
		if (value==null){
			return true;
		}
		String[] validityDate=value.split(",");
		Calendar now=Calendar.getInstance(new SimpleTimeZone(28800000, "PRC"),Locale.getDefault());

		for (int j=0;j<validityDate.length;j++){
			// An entry with no ':' has only a begin bound.
			String[] aDate=validityDate[j].split(":");
			Calendar beginDate=null;
			if (aDate[0].length()>0){
				beginDate=parseCalendar(aDate[0]);
			}
			Calendar endDate=null;
			if (aDate.length>1 && aDate[1].length()>0){
				endDate=parseCalendar(aDate[1]);
			}
			if ((beginDate==null || now.after(beginDate)) && (endDate==null || now.before(endDate))){
				return true;
			}
		}
		return false;
	}
	/**
	 * Reads the year from characters 0-3, the month from 5-6 and the day from 8 onward, so the
	 * separators are never checked. Only the date fields are set, so the time-of-day stays at the
	 * moment of the call.
	 */
	private Calendar parseCalendar(String now){
		Calendar today=Calendar.getInstance(new SimpleTimeZone(28800000, "PRC"),Locale.getDefault());
		// Calendar months are zero-based
		today.set( 
				Integer.parseInt(now.substring(0, 4)), 
				Integer.parseInt(now.substring(5, 7)) - 1, 
				Integer.parseInt(now.substring(8)) ); 
		return today;
	}
}

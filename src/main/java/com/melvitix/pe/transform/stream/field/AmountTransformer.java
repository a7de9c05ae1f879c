/*
 * Converts amount values between objects and field bytes. format rounds any Number to the
 * configured scale and passes the text to Util.amount with the field length. When withDelimeter is
 * set, it also applies Util.formatDecimal and a leading minus. parse trims the text and applies
 * the same helpers, or, for a signed field, decodes the last byte separately. Every failure in
 * either method, including the TransformExceptions thrown inside, reaches the caller wrapped as a
 * format or parse error.
 */
package com.melvitix.pe.transform.stream.field;

import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.stream.Field;
import com.melvitix.pe.transform.stream.Util;

import java.math.BigDecimal;
import java.util.Map;

public class AmountTransformer extends Field {

	/**
	 * Scale used for rounding in format and passed as the decimal count to the Util helpers.
	 */
	private int decimal;

	/**
	 * Only parse reads this; format ignores it.
	 */
	private boolean signed;
	
	private boolean withDelimeter;

	public Object format(Object context, Map accessor)
			throws TransformException {
		try {
			Object o = super.format(context, accessor);
			if (o == null) {
				return null;
			}

			if (o instanceof java.lang.Number) {
				if (!(o instanceof BigDecimal)) {
					o = new BigDecimal(o.toString());
				}
				// Half-up rounding at the configured scale: with decimal 2, 1.005 becomes "1.01"
				// and 7 becomes "7.00".
				o = ((BigDecimal) o).setScale(getDecimal(),
						BigDecimal.ROUND_HALF_UP).toString();
			}
			if(o instanceof String){
				if(withDelimeter){
					boolean negative = false;
					String str = ((String) o).trim();
					// A '-' anywhere in the text marks the result negative, and the minus is put
					// back in front after formatting.
					if (str.indexOf('-') >= 0)
						negative = true;
					
					String ret = Util.amount(str, this.getLength(),
							getDecimal());
					if (ret == null)
						throw new TransformException(getClass().getName()
								+ ".format invalid amount: " + getName()+"data: "+o);
					ret = Util.formatDecimal(ret, getDecimal());
					if(negative)ret="-"+ret;
					return ret.getBytes(getEncoding());
				}else{
					String ret = Util.amount((String)o, this.getLength(),
							getDecimal());
					if (ret == null)
						throw new TransformException(getClass().getName()
								+ ".format invalid amount: " + getName()+"data: "+o);
					return ret.getBytes(getEncoding());
				}
			}else{
				// Objects that are neither Number nor String, such as a Date, are rejected here.
				throw new TransformException(getClass().getName()
						+ ".format unsupported type: " + getName()+"Class: "+o.getClass().getName());	
			}
		} catch (Exception e) {
			throw new TransformException(getClass().getName()
					+ ".format error: " + getName(), e);
		}
	}

	public Object parse(Object context, Map accessor)
			throws TransformException {
		try {
			byte[] bs = (byte[]) context;
			if (isSigned()) {
				// All bytes but the last are read as plain text, and the last byte supplies the
				// sign and one more digit.
				StringBuffer sb = new StringBuffer(new String(bs, 0,
						bs.length - 1, getEncoding()));
				byte[] b = new byte[1];
				b[0] = bs[bs.length - 1];
				String s = Util.unPackDecimal(b);
				StringBuffer sign = new StringBuffer();
				// A 'D' or 'B' as the first character of the unpacked byte gives a minus sign; any
				// other character leaves the value positive.
				switch (s.charAt(0)) {
				case 'D':
				case 'B':
					sign.append('-');
				}
				sb.append(s.charAt(1));
				return sign.append(Util.formatDecimal(sb.toString(), getDecimal()))
						.toString();
			} else {
				String s = new String(bs, getEncoding());
				if(withDelimeter){
					String st = s.trim();
					if (st.length() == 0) {
						return getDefaultValue();
					}
					boolean hasSub = st.indexOf('-') >= 0;
					int decimal = 0;
					// The decimal count applies only when the text contains a point; text without
					// one is handled with 0 decimals.
					if(st.indexOf('.') >= 0)decimal = getDecimal();
					st = Util.amount(st,getLength(),decimal);
					st = Util.formatDecimal(st, decimal);
					if(hasSub) return new StringBuffer("-")
						.append(st).toString();
					return st;
				}else{
					s = s.trim();
					if (s.length() == 0) {
						return getDefaultValue();
					}
					return Util.formatDecimal(s, getDecimal());
				}
			}
		} catch (Exception e) {
			throw new TransformException(getClass().getName()
					+ ".parse error: " + getName(), e);
		}
	}

	/**
	 * @return Returns the decimal.
	 */
	public int getDecimal() {
		return decimal;
	}

	/**
	 * @param decimal
	 *            The decimal to set.
	 */
	public void setDecimal(int decimal) {
		this.decimal = decimal;
	}

	/**
	 * @return Returns the signed.
	 */
	public boolean isSigned() {
		return signed;
	}

	/**
	 * @param signed
	 *            The signed to set.
	 */
	public void setSigned(boolean signed) {
		this.signed = signed;
	}

	public boolean isWithDelimeter() {
		return withDelimeter;
	}

	public void setWithDelimeter(boolean withDelimeter) {
		this.withDelimeter = withDelimeter;
	}
}

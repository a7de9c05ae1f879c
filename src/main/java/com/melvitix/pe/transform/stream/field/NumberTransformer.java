/*
 * Converts whole numbers to and from field bytes: format adds add and subtracts minus, and parse
 * undoes that offset. A field is decimal text, or raw bytes when binary is set. In binary mode,
 * format packs the hex text through Util.packDecimal and parse reads big-endian unsigned bytes.
 * toNumber lets subclasses choose the returned Number type.
 */
package com.melvitix.pe.transform.stream.field;

import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.stream.Field;
import com.melvitix.pe.transform.stream.Util;

import java.util.Map;

public class NumberTransformer extends Field {

	private int add;

	private int minus;

	private boolean binary;

	public Object format(Object context, Map accessor)
			throws TransformException {
		try {
			Object o = super.format(context, accessor);
			if (o == null) {
				return null;
			}

			if (o instanceof String) {
				// The text must be a plain long, so "12.5" fails here.
				o = new Long((String) o);
			} else if (!(o instanceof Number)) {
				throw new TransformException(getClass().getName()
						+ ".format unsupported type: " + getName() + "Class: "
						+ o.getClass().getName());
			}

			// Other Numbers are truncated by longValue, so 12.9 becomes 12 before the offset is
			// applied.
			long l = ((Number) o).longValue() + getAdd() - getMinus();
			if (isBinary()) {
				o = Long.toHexString(l);
				o = Util.packDecimal((String) o);
			} else {
				o = Long.toString(l);
				o = ((String) o).getBytes(getEncoding());
			}
			return o;
		} catch (Exception e) {
			throw new TransformException(getClass().getName()
					+ ".format error: " + getName(), e);
		}
	}

	public Object parse(Object context, Map accessor)
			throws TransformException {

		try {
			byte[] ch = (byte[]) context;
			long l = 0;
			if (isBinary()) {
				// big-endian unsigned bytes
				for (int i = 0; i < ch.length; i++) {
					// For example, bytes {0x01, 0x02} give 258.
					l += (((long) (ch[i] & 0xff)) << (((ch.length - i - 1) * 8)));
				}
			} else {
				l = Long.valueOf((new String(ch, getEncoding()).trim()))
						.longValue();
			}
			// Reverses the format offset: with add 5 and minus 0, format writes 10 as "15" and
			// parse reads "15" back as 10.
			return toNumber(l - getAdd() + getMinus());
		} catch (Exception e) {

			throw new TransformException(getClass().getName() + ".parse error: "
					+ getName(), e);
		}
	}

	protected Number toNumber(long l) {
		return new Long(l);
	}

	/**
	 * @return the add
	 */
	public int getAdd() {
		return add;
	}

	/**
	 * @return the minus
	 */
	public int getMinus() {
		return minus;
	}

	/**
	 * @param add
	 *            the add to set
	 */
	public void setAdd(int add) {
		this.add = add;
	}

	/**
	 * @param minus
	 *            the minus to set
	 */
	public void setMinus(int minus) {
		this.minus = minus;
	}

	/**
	 * @return the binary
	 */
	public boolean isBinary() {
		return binary;
	}

	/**
	 * @param binary
	 *            the binary to set
	 */
	public void setBinary(boolean binary) {
		this.binary = binary;
	}
}

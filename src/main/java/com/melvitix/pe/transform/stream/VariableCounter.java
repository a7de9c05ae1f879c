/*
 * A counter field whose wire encoding is chosen by the first character of its type string. setType
 * builds the matching inner transformer and, for L, P and B, stores the type's length as the field
 * width. format and parse then delegate to that transformer, so setType must run first. Formatting
 * yields bytes for an Integer (P takes any Number). Parsing reads from an InputStream, or for R
 * from the context map, and yields an Integer.
 */
package com.melvitix.pe.transform.stream;

import com.melvitix.pe.transform.IOUtils;
import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.TransformRuntimeException;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Map;

/**
 * 可变累加器元素
 *
 */

public class VariableCounter extends Counter {

	//长度, 视type不同才有值
	private int byteLength;
	//类型
	private String type;

	/**
	 * Set only by setType; it stays null until then, so format and parse fail if called earlier.
	 */
	private InnerTransformer transformer;

	private int getByteLength() {

		return this.byteLength;
	}

	/**
	 * 不同Type的大小不同
	 * 
	 * @param l
	 */
	private void setByteLength(int l) {

		this.byteLength = l;
	}

	public Object format(Object pojo, Map ctx) throws TransformException {

		return this.transformer.formatStream(pojo, ctx);
	}

	public Object parse(Object input, Map ctx) throws TransformException {

		InputStream in = (InputStream) input;

		return this.transformer.parseStream(in, ctx);
	}

	public String getType() {

		return this.type;
	}

	/**
	 * type的格式如下： <br>
	 * L...：定长数字字符串，长度为type的字符数 <br>
	 * P...：BCD码，字节数为type的字符数 <br>
	 * B...：二进制整数，字节数为type的字符数 <br>
	 * DN: 以字节N为终止符的累加器，例D0为以0为终止符的累加器 <br>
	 * RName: 引用上下文中名为Name的字段的值，例：RCOUNT
	 * @param type
	 */
	public void setType(String type) {

		this.type = type;

		// Only the first character selects the encoding; for L, P and B the remaining characters
		// just add width, so "PPP" means three bytes. An empty type fails on charAt(0).
		if (this.type.charAt(0) == 'L') {

			transformer = new TypeLTransformer();

			setByteLength(this.type.length());

		} else if (this.type.charAt(0) == 'P') {

			transformer = new TypePTransformer();

			setByteLength(this.type.length());

		} else if (this.type.charAt(0) == 'B') {

			transformer = new TypeBTransformer();

			setByteLength(this.type.length());

		} else if (this.type.charAt(0) == 'D') {

			// The text after 'D' is the terminator byte, and the text after 'R' is the context
			// key; byteLength is not used by these.
			transformer = new TypeDTransformer(this.type.substring(1));

		} else if (this.type.charAt(0) == 'R') {

			transformer = new TypeRTransformer(this.type.substring(1));

		} else {

			throw new TransformRuntimeException(
					"Unsupported Variable Counter Type ");
		}

	}

	public String toString() {

		StringBuffer sb = new StringBuffer("<varCounter");
		sb.append(" type=\"").append(getType()).append("\"");
		sb.append("/>");

		return sb.toString();
	}

	public String[] getAttributes() {

		String[] ret = { "type" };
		return ret;
	}

	private interface InnerTransformer {

		public Object parseStream(InputStream in, Map ctx)
				throws TransformException;

		public byte[] formatStream(Object o, Map ctx) throws TransformException;
	}

	private class TypeBTransformer implements InnerTransformer {

		public byte[] formatStream(Object obj, Map ctx)
				throws TransformException {

			try {

				// Big-endian unsigned width-byte integer: with type "BB", 300 becomes {0x01,
				// 0x2C}, and null becomes all zero bytes.
				byte[] dat = new byte[getByteLength()];
				if (obj == null) {

					return dat;
				} else if (obj instanceof Integer) {

					int i = ((Integer) obj).intValue();
					for (int j = 0; j < getByteLength(); j++) {

						dat[j] = (byte) (0xff &
								(i >> ((getByteLength() - j - 1) * 8)));
					}

					return dat;
				}

				// Non-Integer input throws here, and the catch below wraps it again with this
				// exception as its cause.
				throw new TransformException(this.getClass().getName()
						+ ".format unsupported type: "
						+ VariableCounter.this.getName() + "Class: "
						+ obj.getClass().getName());
			} catch (Exception e) {

				throw new TransformException(this.getClass().getName() +
						".format error: " + VariableCounter.this.getName(), e);
			}
		}

		public Object parseStream(InputStream in, Map ctx)
				throws TransformException {

			try {

				byte[] b = new byte[getByteLength()];

				IOUtils.read(in, b);

				int r = 0;
				// Bytes are recombined big-endian: {0x01, 0x2C} gives 256 + 44 = 300.
				for (int i = 0; i < getByteLength(); i++) {

					int i1 = (0xff & (b[i])) << ((getByteLength() - i - 1) * 8);
					r = r + i1;
				}

				return new Integer(r);
			} catch (Exception e) {

				throw new TransformException(this.getClass().getName()
						+ ".parse error" + VariableCounter.this.getName(), e);
			}
		}
	}

	private class TypeLTransformer implements InnerTransformer {

		public byte[] formatStream(Object obj, Map ctx)
				throws TransformException {

			try {

				// Null is written as zeros; an Integer becomes decimal text zero-padded to width
				// characters in the counter's encoding.
				if (obj == null) {

					obj = new Integer(0);
					return (Util.prefixZero(((Integer) obj).intValue(),
							getByteLength()))
							.getBytes(VariableCounter.this.getEncoding());
				} else if (obj instanceof Integer) {

					return (Util.prefixZero(((Integer) obj).intValue(),
							getByteLength()))
							.getBytes(VariableCounter.this.getEncoding());
				}

				throw new TransformException(this.getClass().getName()
						+ ".format unsupported type: "
						+ VariableCounter.this.getName() + "Class: "
						+
						obj.getClass().getName());
			} catch (Exception e) {

				throw new TransformException(this.getClass().getName()
						+ ".format error: " + VariableCounter.this.getName(), e);
			}
		}

		public Object parseStream(InputStream in, Map ctx)
				throws TransformException {

			try {

				byte[] b = new byte[getByteLength()];

				IOUtils.read(in, b);

				// Surrounding whitespace is trimmed before Integer parsing; non-numeric text fails
				// and is wrapped.
				return new Integer((new String(b, VariableCounter.this
						.getEncoding())).trim());
			} catch (Exception e) {

				throw new TransformException("VariableString:" +
						VariableCounter.this.getName(), e);
			}
		}
	}

	private class TypePTransformer implements InnerTransformer {

		public byte[] formatStream(Object obj, Map ctx)
				throws TransformException {

			try {

				if (obj == null) {

					obj = new Integer(0);
					// The value is padded to twice the width in digits and packed two per byte:
					// with "PPP", 123 becomes "000123" and then {0x00, 0x01, 0x23}. Fractions of a
					// Number are lost through intValue.
					return Util.packDecimal(Util
							.prefixZero(((Integer) obj).intValue(),
									getByteLength() * 2));
				} else if (obj instanceof Number) {

					return Util.packDecimal(Util
							.prefixZero(((Number) obj).intValue(),
									getByteLength() * 2));
				}

				throw new TransformException(this.getClass().getName()
						+ ".format unsupported type: "
						+ VariableCounter.this.getName() + "Class: "
						+
						obj.getClass().getName());
			} catch (Exception e) {

				throw new TransformException(this.getClass().getName() +
						".format error: " + VariableCounter.this.getName(), e);
			}
		}

		public Object parseStream(InputStream in, Map ctx)
				throws TransformException {

			try {

				byte[] b = new byte[getByteLength()];

				IOUtils.read(in, b);

				// Unpacked nibbles above 9 give letters A-F, which make the Integer parse fail.
				String s = Util.unPackDecimal(b);
				return new Integer(s);
			} catch (Exception e) {

				throw new TransformException("VariableString:" +
						VariableCounter.this.getName(), e);
			}
		}
	}

	private class TypeRTransformer implements InnerTransformer {

		private String refName;

		public TypeRTransformer(String refName) {

			this.refName = refName;
		}

		public byte[] formatStream(Object o, Map ctx) throws TransformException {

			return new byte[0];
		}

		/**
		 * Reads nothing from the stream: the value comes from ctx under the text after 'R', so
		 * "RCOUNT" looks up "COUNT". Its formatStream likewise writes no bytes.
		 */
		public Object parseStream(InputStream in, Map ctx)
				throws TransformException {

			Object obj = ctx.get(refName);

			if (obj == null) {

				throw new TransformException(this.getClass().getName() +
						".format error: referred field can't be found" +
						refName);
			} else if (obj instanceof String) {

				return new Integer((String) obj);
			} else if (obj instanceof Number) {

				return (Number) obj;
			} else {

				throw new TransformException(this.getClass().getName() +
						".format error: invalid referred field type" + refName);
			}
		}
	}

	private class TypeDTransformer implements InnerTransformer {

		private int terminator;

		public TypeDTransformer(String i) {

			// The terminator is given in decimal and must fit a signed byte; masking maps it to
			// 0-255 so it can equal InputStream.read results, e.g. "D-1" gives 255.
			int tmp = Byte.parseByte(i);
			this.terminator = 0xff & tmp;
		}

		public byte[] formatStream(Object obj, Map ctx)
				throws TransformException {

			ByteArrayOutputStream out = new ByteArrayOutputStream();

			try {

				// Null writes only the terminator; an Integer writes its decimal text followed by
				// the terminator.
				if (obj == null) {

					out.write(this.terminator);

					return out.toByteArray();
				} else if (obj instanceof Integer) {

					out.write(((Integer) obj).toString().getBytes(
							VariableCounter.this.getEncoding()));
					out.write(this.terminator);

					return out.toByteArray();
				} else {

					throw new TransformException(this.getClass().getName()
							+ ".format unsupported type: "
							+ VariableCounter.this.getName() + "Class: "
							+
							obj.getClass().getName());
				}
			} catch (Exception e) {

				throw new TransformException(this.getClass().getName()
						+ ".format error: " + VariableCounter.this.getName(), e);
			}
		}

		public Object parseStream(InputStream in, Map ctx)
				throws TransformException {

			int i = 0;
			ByteArrayOutputStream out = new ByteArrayOutputStream();

			try {

				// Reading stops at the terminator, which is consumed, or at end of stream.
				while (((i = in.read()) != this.terminator) && (i != -1)) {

					out.write(i);
				}

				// Empty text before the terminator fails Integer parsing and is wrapped.
				return new Integer(new String(out.toByteArray(),
						VariableCounter.this.getEncoding()));
			} catch (Exception e) {

				throw new TransformException("VariableCounter:" +
						VariableCounter.this.getName(), e);
			}
		}
	}
}

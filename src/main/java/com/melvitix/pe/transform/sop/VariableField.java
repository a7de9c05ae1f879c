/*
 * A variable-length field written as length-prefixed chunks. While more than CONTINUATION_LENGTH
 * bytes remain, a CONTINUATION_MARK byte and one full chunk are written, then a final length byte
 * and the rest. format turns strings through an optional mapping, dates into yyyyMMdd or HHmmss
 * according to type, and any other value through toString. parse undoes the chunking, then applies
 * convert ('F' edit, 'M' inline mapping, 'Y' type conversion) or the reverse mapping.
 */
package com.melvitix.pe.transform.sop;

import com.melvitix.pe.common.util.CsiiUtils;
import com.melvitix.pe.transform.IOUtils;
import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.stream.Util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

public class VariableField extends Field {
	public Object format(Object inputData, Map map) throws TransformException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			if (inputData == null) {
				// A null value with no default is written as one zero byte, a zero-length field
				// that parses back as an empty string.
				if (getDefaultValue() == null)
					return new byte[1];
				else
					inputData = getDefaultValue();
			}

			byte result[];
			if (inputData instanceof String) {
				String temp = (String) inputData;
				if (mapping != null) { // unmapped values fall back to "@@@", then to the input
					temp = (String) mapping.get(temp);
					if (temp == null) {
						temp = (String) mapping.get("@@@");
					}
					if (temp == null) {
						temp = (String) inputData;
					}
				}
				// getBytes uses the platform default charset.
				result = temp.getBytes();
			} else if (inputData instanceof Date) {
				if (getType() == 'Q') {// date,format:20031208
					result = Util.dateToString( (Date) inputData, "yyyyMMdd").
							getBytes();
				} else if (getType() == 'T') {// time,format:HHmmss
					result = Util.dateToString( (Date) inputData, "HHmmss").
							getBytes();
				} else
					result = inputData.toString().getBytes();
			} else
				result = inputData.toString().getBytes();

			int leftLength = result.length;
			int offset = 0;
			int blockLength = CONTINUATION_LENGTH;
			// With L equal to CONTINUATION_LENGTH, a value of 2L+5 bytes is written as mark plus L
			// bytes, mark plus L bytes, then the byte 5 plus 5 bytes. A value of exactly L bytes
			// skips the loop and gets a final length of L.
			while (leftLength > CONTINUATION_LENGTH) {
				bytes.write(Field.CONTINUATION_MARK);
				bytes.write(result, offset, blockLength);
				leftLength -= CONTINUATION_LENGTH;
				offset += CONTINUATION_LENGTH;
			}
			// write(int) keeps only the low 8 bits of leftLength.
			bytes.write(leftLength);
			bytes.write(result, offset, leftLength);

		}
		catch (Exception ex) {
			throw new TransformException(
					"SOP VariableField.format error: " + getName() + ex);
		}

		return bytes.toByteArray();
	}

	public Object parse(Object bytes, Map map) throws TransformException {
		InputStream ins = (InputStream) bytes;
		ByteArrayOutputStream kk = new ByteArrayOutputStream();
		try {
			byte length[] = new byte[1];
			ins.read(length);
			int leftLength = length[0] & 0xFF;

			// Each mark byte means a full chunk follows; the first byte that is not a mark is the
			// final length.
			while (leftLength == Field.CONTINUATION_MARK) {
				leftLength = CONTINUATION_LENGTH;
				byte buf[] = new byte[leftLength];
				IOUtils.readFull(ins, buf);
				kk.write(buf);
				ins.read(length);
				leftLength = length[0] & 0xFF;
			}
			byte buf[] = new byte[leftLength];
			IOUtils.readFull(ins, buf);
			kk.write(buf);
		}
		catch (Exception ex) {
			throw new TransformException(
					"SOP VariableField.parse error: " + getName() + ex);
		}

		// Decoded with the platform default charset, to match format.
		String result = new String(kk.toByteArray());

		String convert = getConvert();

		// convert the parsed object
		if (convert != null) {
			switch (convert.charAt(0)) {
				case 'F':
					// The edit result is returned directly, with no reverse mapping.
					return CsiiUtils.edit(result, convert.substring(1));
				case 'M': //UpperCase F:format  Mmapping
					// The convert string holds "key=value;" pairs after the leading M. Example:
					// "MA=Active;B=Blocked;" with result "B" finds i=10 and j=19, and returns
					// "Blocked".
					int i = convert.indexOf(result + '=', 1);
					if (i >= 1) {
						int j = convert.indexOf(';', i + result.length() + 1);
						if (j >= i + result.length() + 1) {
							return convert.substring(i + result.length() + 1, j);
						}
					}
					// With no match, control falls through to the reverse mapping below.
					break;
				case 'Y': //convert type
					// Types other than D, Q and T leave the switch and go on to the reverse
					// mapping.
					switch (getType()) {
						case 'D': //decimal
							return new BigDecimal(result.trim());
						case 'Q':
							return Util.stringToDate(result, "yyyyMMdd");
						case 'T':
							return Util.stringToDate(result, "HHmmss");
					}
			}
			if (reverseMapping != null) {

				// Lookup order is the exact value, then the "@@@" fallback, then the value
				// unchanged.
				String temp = (String) reverseMapping.get(result);
				if (temp == null) {
					temp = (String) reverseMapping.get("@@@");
				}
				if (temp == null) {
					temp = result;
				}
				result = temp;
			}
			return result;
		} else {
			if (reverseMapping != null) {
				String temp = (String) reverseMapping.get(result);
				if (temp == null) {
					temp = (String) reverseMapping.get("@@@");
				}
				if (temp == null) {
					temp = result;
				}
				result = temp;
			}
			return result;
		}
	}

	/**
	 * Returns zero because the size depends on the data, so Segment.length counts nothing for this
	 * field.
	 */
	public int length() {
		return 0;
	}

	public void changeDict(Object dictionary) {
	}

}

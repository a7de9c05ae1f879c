package com.melvitix.pe.service.rpc;

import com.melvitix.ext.xmls.XmlConvertor;
import com.melvitix.pe.transform.IOUtils;
import com.melvitix.profile.Profiler;
import com.melvitix.profile.ProfilerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class XmlPacket {

	final static Log log;
	/**
	 * Flag values are the ASCII characters '0', '1' and '2', stored as the single byte that
	 * follows the length digits.
	 */
	private final static int NONE = '0', ZIP = '1', BASE64 = '2';
	private final static String FLAG_ZIP = "ZIP", FLAG_BASE64 = "BASE64";
	/**
	 * Set only by setMode and never cleared; when both are true, pack uses Base64 because it is
	 * tested first.
	 */
	private boolean compact, base64;
	/**
	 * Number of ASCII decimal digits in the length prefix; the static block assigns 8.
	 */
	private static int LENGTH_SIZE;
	static Class xmlPacketClass;

	public void setMode(String mode) {
		if (FLAG_ZIP.equals(mode))
			compact = true;
		if (FLAG_BASE64.equals(mode))
			base64 = true;
	}


	/**
	 * Reads one frame of LENGTH_SIZE digits, one flag byte and then the body, and decodes the body
	 * according to the flag. Returns null when IOUtils.read reports zero bytes, which pack never
	 * produces.
	 */
	public Object unpack(InputStream in) throws IOException {
		final Profiler rcvProfiler = ProfilerFactory.start("onlineXml.receive");
		byte[] resultBuffer = null;
		int flag = NONE;
		try {
			byte[] headBuffer = new byte[LENGTH_SIZE + 1];
			int headLength = IOUtils.read(in, headBuffer);
			if (headLength == 0)
				return null;
			if (headLength != (LENGTH_SIZE + 1)) {
				throw new IllegalArgumentException(new StringBuffer(
					"The length of xml packet is less than ").append(LENGTH_SIZE + 1).toString());
			}
			// The byte after the digits selects the decoder below; any value other than the BASE64
			// or ZIP characters falls back to plain XML.
			flag = headBuffer[LENGTH_SIZE];
			int bodyLength = 0;
			try {
				bodyLength = Integer.parseInt(new String(headBuffer, 0, LENGTH_SIZE));
				// The prefix also counts the flag byte, so "00000042" means a 41-byte body.
				bodyLength--;
			} catch (Exception e) {
				throw new IllegalArgumentException(new StringBuffer("xml length error, msg:")
									.append(e.getMessage()).toString());
			}
			log.info(new StringBuffer("receive xml packet size: ").append(bodyLength)
																		.toString());
			resultBuffer = new byte[bodyLength];
			int offset = 0;
			// A single read may return fewer bytes than requested, so this loops until the body is
			// full or the stream ends.
			while (offset < bodyLength) {
				int realLength = in.read(resultBuffer, offset, bodyLength - offset);
				if (realLength < 0) {
					break;
				}
				if (realLength > 0) {
					offset += realLength;
				}
			}
			if (offset < bodyLength) {
				throw new IllegalArgumentException(new StringBuffer(
						"The length of xml packet should be ").append(bodyLength).append(LENGTH_SIZE)
						.append(", but meet EOF at offset ").append(offset).toString());
			}
		} finally {
			rcvProfiler.stop();
		}
		final Profiler formatProfiler = ProfilerFactory.start("onlineXml.parse");
		try {
			if (flag == BASE64)
				return XmlConvertor.fromBase64(new String(resultBuffer));
			else if (flag == ZIP)
				return XmlConvertor.fromCompactXmlArray(resultBuffer);
			else
				return XmlConvertor.fromXmlArray(resultBuffer);
		} finally {
			formatProfiler.stop();
		}
	}

	/**
	 * Encodes data first, then writes the prefix, flag and body as one array so they go out in a
	 * single write.
	 */
	public void pack(Object data, OutputStream out) throws IOException {
		byte[] result = null;
		int flag = 0;
		final Profiler parseProfiler = ProfilerFactory.start("onlineXml.format");
		try {
			if (base64) {
				result = XmlConvertor.toBase64(data).getBytes();
				flag = BASE64;
			} else if (compact) {
				result = XmlConvertor.toCompactXmlArray(data);
				flag = ZIP;
			} else {
				result = XmlConvertor.toXmlArray(data);
				flag = NONE;
			}
		} finally {
			parseProfiler.stop();
		}
		final Profiler sendProfiler = ProfilerFactory.start("onlineXml.send");
		try {
			// Adds one for the flag byte, matching the decrement in unpack.
			String length = Integer.toString(result.length + 1);
			log.info(new StringBuffer("send xml packet size: ").append(result.length)
																		.toString());
			// Eight digits cap the encoded value at 99999999, so the body may be at most 99999998
			// bytes.
			if (length.length() > LENGTH_SIZE) {
				throw new IndexOutOfBoundsException("The length's length is too large.");
			}
			length = leftPad(length, LENGTH_SIZE, '0');
			// For a 41-byte body this gives 41 + 8 + 1 = 50 bytes.
			final int totalLength = result.length + LENGTH_SIZE + 1;
			final byte[] total = new byte[totalLength];
			// The padded length is all ASCII digits, so its bytes are exactly LENGTH_SIZE long.
			System.arraycopy(length.getBytes(), 0, total, 0, LENGTH_SIZE);
			total[LENGTH_SIZE] = (byte) flag;
			System.arraycopy(result, 0, total, LENGTH_SIZE + 1, result.length);
			out.write(total);
			out.flush();
		} finally {
			sendProfiler.stop();
		}
	}

	/**
	 * Left pad a String with a specified character.
	 * 
	 * <pre>
	 *   XmlPacket.leftPad(null, *, *)      = null
	 *   XmlPacket.leftPad(&quot;&quot;, 3, 'z')     = &quot;zzz&quot;
	 *   XmlPacket.leftPad(&quot;bat&quot;, 3, 'z')  = &quot;bat&quot;
	 *   XmlPacket.leftPad(&quot;bat&quot;, 5, 'z')  = &quot;zzbat&quot;
	 *   XmlPacket.leftPad(&quot;bat&quot;, 1, 'z')  = &quot;bat&quot;
	 *   XmlPacket.leftPad(&quot;bat&quot;, -1, 'z') = &quot;bat&quot;
	 * </pre>
	 * 
	 * @param str
	 *          the String to pad out, may be null
	 * @param size
	 *          the size to pad to
	 * @param padChar
	 *          the character to pad with
	 * @return left padded String or original String if no padding is necessary,
	 *         <code>null</code> if null String input
	 */
	public static String leftPad(String str, int size, char padChar) {
		if (str == null) {
			return null;
		}
		// For example, leftPad("42", 8, '0') gives pads = 6 and the result "00000042".
		int pads = size - str.length();
		if (pads <= 0) {
			return str; // returns original String when possible
		}
		char[] ret = new char[size];
		int j = 0;
		for (int i = 0; i < size; i++) {
			if (i < pads) {
				ret[i] = padChar;
			} else {
				ret[i] = str.charAt(j++);
			}
		}
		return new String(ret);
	}

	/**
	 * Loads the class by name and turns a missing class into NoClassDefFoundError.
	 */
	static Class xmlPacketClass(final String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException details) {
			throw new NoClassDefFoundError(details.getMessage());
		}
	}

	static {
		// Caches the Class in xmlPacketClass on first use and names the logger after it.
		log = LogFactory.getLog(xmlPacketClass == null ? (xmlPacketClass = xmlPacketClass("com.melvitix.pe.service.rpc.XmlPacket")) : xmlPacketClass);
		LENGTH_SIZE = 8;
	}
}

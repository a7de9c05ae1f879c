/*
 * Turns an object into a text token and back, using the shared stream transformer for the bytes.
 * format prefixes the payload with an MD5 digest over payload plus salt, gzips the result once it
 * reaches 200 bytes, and Base64-encodes it behind a 'Z' or 'N' flag. parse undoes these steps and
 * returns null instead of throwing when the digest does not match or anything fails. extern and
 * deExtern exchange the bare transformer bytes, with no digest, compression or encoding.
 */
package com.melvitix.pe.transform.stream.extern;

import com.melvitix.pe.common.util.Base64;
import com.melvitix.pe.transform.StaticExternTransformerFactory;
import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.Transformer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ExternUtil {

	/**
	 * One transformer from the factory serves every call, in every thread.
	 */
	private static Transformer transformer = StaticExternTransformerFactory
			.getTransformer();

	private static Log log = LogFactory.getLog(ExternUtil.class);

	/**
	 * Class loader for the bean classes named in parsed data, per thread; when unset the
	 * codecs' own loader is used.
	 */
	public static final ThreadLocal beanClassLoader = new ThreadLocal();

	// salt placeholder: supply the deployment's own salt bytes
	private static byte digestSalt[] = new byte[] { 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };

	/**
	 * The salt is hashed after the data, so format and parse must use identical salt bytes for
	 * tokens to verify.
	 */
	private static byte[] saltedDigest(byte[] data)
			throws NoSuchAlgorithmException {
		MessageDigest digest = MessageDigest.getInstance("MD5");
		digest.update(data);
		digest.update(digestSalt);
		return digest.digest();
	}

	/**
	 * Reads up to length bytes and stops at end of stream or on an IOException, which is
	 * swallowed. A short read returns only the bytes obtained, so 10 of 16 gives a 10-byte array,
	 * which then cannot equal a full digest.
	 */
	private static byte[] readExactly(InputStream is, int length) {
		byte[] buf = new byte[length];
		int i = 0;
		try {
			while (true) {
				int readed = is.read(buf, i, length - i);
				if (readed < 0)
					break;
				i += readed;
				if (i >= length)
					break;
			}

		} catch (IOException e) {
		}
		if (i == length)
			return buf;
		byte[] buffer = new byte[i];
		System.arraycopy(buf, 0, buffer, 0, i);
		return buffer;
	}

	/**
	 * Collects everything left in the stream in 1000-byte chunks; an IOException ends reading and
	 * keeps what was already read.
	 */
	private static byte[] readAll(InputStream is) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[1000];
		while (true) {
			try {
				int readed = is.read(buf, 0, 1000);
				if (readed < 0)
					break;
				bos.write(buf, 0, readed);
			} catch (IOException e) {
				break;
			}
		}
		return bos.toByteArray();
	}

	/**
	 * 序列化对象为字符串。
	 */
	public static String format(Object in) throws TransformException, IOException,
			NoSuchAlgorithmException {
		StringBuffer sb = new StringBuffer();
		String s = "N";

		if (log.isDebugEnabled()) log.debug("before format: " + in);
		byte[] bytes = (byte[]) transformer.format(in, null);
		byte[] digest = saltedDigest(bytes);
		// Layout is one byte holding the digest length (16 for MD5), then the digest, then the
		// payload.
		byte[] buf = new byte[digest.length + bytes.length + 1];
		buf[0] = (byte) digest.length;
		System.arraycopy(digest, 0, buf, 1, digest.length);
		System.arraycopy(bytes, 0, buf, 1 + digest.length, bytes.length);

		if (log.isDebugEnabled()) log.debug("after format: " + new String(buf));
		// The size includes the 17-byte digest header, so a 183-byte payload makes a 200-byte
		// buffer and is compressed, while a 182-byte one is not.
		if (buf.length >= 200) {
			// 压缩后转换为字符串
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			GZIPOutputStream out = new GZIPOutputStream(baos);
			out.write(buf);
			out.close();
			byte[] result = baos.toByteArray();
			sb.append('Z');
			sb.append(Base64.byteArrayToBase64(result));
		} else {
			sb.append('N');
			sb.append(Base64.byteArrayToBase64(buf));
		}
		return sb.toString();
	}

	/**
	 * 从字符串序列化成结果对象。
	 */
	public static Object parse(String source) {
		if (log.isDebugEnabled()) log.debug("before parser: " + source);
		InputStream is = null;
		try {
			// The first character is the flag, and any flag other than 'Z' is read as
			// uncompressed.
			byte[] ba = Base64.base64ToByteArray(source.substring(1));
			if (source.charAt(0) == 'Z') {
				is = new GZIPInputStream(new ByteArrayInputStream(ba));
			} else
				is = new ByteArrayInputStream(ba);
			int digestLength = is.read();
			// A negative read means the decoded data was empty.
			if (digestLength < 0) {
				log.error("externalized data is null");
				return null;
			}
			byte[] oldDigest = readExactly(is, digestLength);
			byte[] bytes = readAll(is);
			byte[] newDigest = saltedDigest(bytes);
			// The digest is recomputed over the remaining bytes; a mismatch or a truncated stored
			// digest makes parse return null.
			if (!Arrays.equals(oldDigest, newDigest)) {
				log.error("externalized data can't be verified");
				return null;
			}
			Object result = transformer.parse(new ByteArrayInputStream(
					bytes), null);
			if (log.isDebugEnabled()) log.debug("after parser: " + result);
			return result;
		} catch (Exception e) {
			// Malformed Base64, bad gzip data and transformer errors all end here, so callers only
			// ever see null.
			log.error("can't parse externalized data", e);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
		return null;

	}

	/**
	 * Returns the bare transformer output, without the digest header, compression or Base64 that
	 * format adds.
	 */
	public static byte[] extern(Object in) throws TransformException {
		if (log.isDebugEnabled()) log.debug("extern, before extern: " + in);
		byte[] bytes = (byte[]) transformer.format(in, null);
		return bytes;
	}

	public static Object deExtern(byte[] source) throws TransformException {
		// With debug logging on, the raw input is also written to a fixed file path before
		// parsing; failures there are printed and ignored.
		if (log.isDebugEnabled()) {
			try {
				FileOutputStream fos = new FileOutputStream(
						"/tmp/extern.txt");
				fos.write(source);
				fos.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// No digest check is done here, unlike parse.
		Object result = transformer.parse(new ByteArrayInputStream(source),
				null);
		if (log.isDebugEnabled()) log.debug("deExtern, after extern: " + result);
		return result;
	}

}

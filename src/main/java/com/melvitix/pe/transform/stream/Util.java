/*
 * Static helpers for fixed-width and packed-decimal fields: zero-padding, packing hex-digit text
 * two characters per byte and back, stripping and checking characters, turning amount text into
 * implied-decimal digits and back, picture-style editing, date conversion and trimming of
 * ideographic spaces. The methods keep no state. amount builds on dataCheck and scale, and
 * formatPackDecimal builds on unPackDecimal, reading the last nibble as a sign.
 */
package com.melvitix.pe.transform.stream;

public class Util {

	/**
	 * 工具类构造函数，不许直接生成该类对象
	 */
	protected Util() {
		super();
	}

	/**
	 * 将long转换成定长字符串前面填零
	 * 
	 * @param num
	 *            要转换的数字
	 * @param len
	 *            转换后的字符串长度
	 * @return
	 */
	public final static String prefixZero(long num, int len) {

		// The value is never truncated: (123, 5) gives "00123", but (123456, 5) gives "123456"
		// because the loop runs zero times.
		int i;

		String strTmp = Long.toString(num);
		int strLen = strTmp.length();
		StringBuffer sb = new StringBuffer(len);

		for (i = 0; i < len - strLen; i++) {
			sb.append('0');
		}

		sb.append(strTmp);
		strTmp = sb.toString();

		return strTmp;
	}

	/**
	 * 将字符串转换成定长字符串,前面填零
	 * 
	 * @param str
	 *            要转换的字符串
	 * @param len
	 *            新字符串的长度
	 * @return
	 */
	public final static String prefixZero(String str, int len) {

		int i;

		// Same padding for text, so ("7A", 4) gives "007A"; longer text comes back unchanged.
		StringBuffer sb = new StringBuffer(len);
		for (i = 0; i < len - str.length(); i++) {
			sb.append('0');
		}

		sb.append(str);

		return sb.toString();
	}

	/**
	 * 将整数字符串的 BCD加密后以byte数组形式返回(08f8 -> { 0x08 ; 0xf8 } 如果为奇数位数字 则在前面+ '0'
	 * 
	 * @param dstr
	 *            需吧加密的字符串 不支持小数点
	 * @return 加密后的数组，含非十六进制字符时返回空
	 */
	public static byte[] packDecimal(String dstr) {

		byte[] result;

		// An odd character count gets a leading '0' so each byte takes exactly two: "8f8" becomes
		// "08f8" and packs to {0x08, (byte)0xF8}. An empty string yields an empty array.
		if (dstr.length() % 2 != 0) {

			dstr = new StringBuffer("0").append(dstr).toString();
		}

		byte[] chr = dstr.getBytes();
		result = new byte[chr.length / 2];

		for (int i = 0; i < chr.length / 2; i++) {

			int hi = 0;
			int low = chr[i * 2 + 1];

			if (low >= '0' && low <= '9') {

				low -= '0';
			} else if (low >= 'A' && low <= 'F') {

				low = low - 'A' + 10;
			} else if (low >= 'a' && low <= 'f') {

				low = low - 'a' + 10;
			} else {

				// Any character outside 0-9, A-F and a-f makes the whole call return null rather
				// than a partial array.
				return null;
			}

			int ch = chr[i * 2];
			if (ch >= '0' && ch <= '9') {

				hi = (ch - '0');
			} else if (ch >= 'A' && ch <= 'F') {

				hi = (ch - 'A' + 10);
			} else if (ch >= 'a' && ch <= 'f') {

				hi = (ch - 'a' + 10);
			} else {

				return null;
			}

			// The high nibble moves to bits 4-7 and is ORed with the low one: 'f','8' gives 0xF0 |
			// 0x8 = 0xF8, stored as the signed byte -8.
			hi <<= 4;
			int outputbyte = hi | low;
			result[i] = (new Integer(outputbyte)).byteValue();
		}

		return result;
	}

	/**
	 * 将BCD码的byte数组解压为十六进制字符串(08f8 <- { 0x08 ; 0xf8 })，字母为大写
	 * 
	 * @param dstr
	 *            需要解压的byte数组
	 * @return 解压后的字符串
	 */
	public static String unPackDecimal(byte[] dstr) {

		byte[] result;

		int i;
		int len = dstr.length;
		result = new byte[len * 2];

		for (i = 0; i < len; i++) {

			// Masking before shifting drops the sign extension of negative bytes, so both nibbles
			// stay within 0-15. For example (byte)0xF8 gives hi 15 and low 8, written "F8".
			int low = dstr[i] & 0x0F;
			int hi = (dstr[i] & 0xF0) >> 4;

			if (hi >= 0 && hi <= 9) {

				result[2 * i] = (new Integer(hi + '0')).byteValue();
			} else if (hi >= 10 && hi <= 0x0F) {

				result[2 * i] = (new Integer(hi - 10 + 'A')).byteValue();
			} else {

				return null;
			}

			if (low >= 0 && low <= 9) {

				result[2 * i + 1] = (new Integer(low + '0')).byteValue();
			} else if (low >= 10 && low <= 0x0F) {

				result[2 * i + 1] = (new Integer(low - 10 + 'A'))
						.byteValue();
			} else {

				return null;
			}
		}
		return new String(result);
	}

	/**
	 * 去掉String中属于charset的字符, 数字前补"0"到长度为:len
	 * 
	 * @param str
	 *            待转的对象
	 * @param charset
	 *            不需要的字符集
	 * @param len
	 *            补零以后的长度
	 * @return 转换后的结果
	 * 
	 */
	public static String scale(String str, String charset, int len) {

		int i;

		int len1 = charset.length();
		StringBuffer nstr = new StringBuffer();

		// Each character of str that appears in charset is dropped, and the rest is left-padded
		// with '0' to len. So ("1,234.5", ",", 8) gives "001234.5", and len 0 only strips.
		for (i = 0; i < str.length(); i++) {

			if (charset.indexOf(str.charAt(i)) == -1) {
				nstr.append(str.charAt(i));
			}
		}

		int numlen = nstr.length();

		if (numlen < len) {

			for (i = 0; i < len - numlen; i++) {
				nstr.insert(0, '0');
			}
		}

		return nstr.toString();
	}

	/**
	 * 将字符串中的:小数点、千分符、正负号去掉, 将后补字符'0'， 并检验数字的长度是否合法
	 * 
	 * @param num
	 *            被处理的字符串
	 * @param len
	 * @param dec
	 *            小数位
	 * @return 返回转换后的结果，如果数据格式非法则返回为空
	 */
	public static String amount(String num, int len, int dec) {

		// With no integer digits, one extra leading position is allowed; later it must hold '0'
		// and is removed.
		boolean isSign = false;

		if (len == dec) {

			len += 1;
			isSign = true;
		}

		int leadLen = len - dec; // 小数点前的位数

		String temp = num.trim(); // 去掉多余的空格

		// Only digits, ',', '.', '+' and '-' pass, and the separators and signs are then dropped,
		// so the result carries no sign.
		if (!dataCheck(temp, "9,.+-")) {
			return null;
		}

		temp = scale(temp, ",+-", 0);

		int dotP = temp.indexOf('.');
		if (dotP != -1) {

			if (dotP + 1 < temp.length()) {
				if (temp.indexOf('.', dotP + 1) != -1) {
					return null;
				}
			}
		} else {
			dotP = temp.length();
		}

		if (dotP > leadLen) // 整数位
		{
			return null;
		}

		StringBuffer dot = new StringBuffer(temp);

		// l counts the '.' plus the fraction digits, hence the dec + 1 limit; the loop pads to dec
		// fraction digits, adding '.' first when absent. Example ("1,234.5", 10, 2): "1234.5"
		// gives l = 2, becomes "1234.50" and then "123450"; ("12", 10, 2) gives "1200". An empty
		// input with dec 2 gives "000".
		int l = temp.length() - dotP; // 小数位

		if (l > dec + 1) // 小数位大于金额的小数位
		{
			return null;
		}

		for (int i = l; i <= dec && dec != 0; i++) {

			if (i == 0) // 补小数点
			{
				dot.append('.');
			} else {
				dot.append('0');
			}
		}

		temp = dot.toString();

		if (temp.length() > 0 && temp.charAt(0) == '.') {

			dot.insert(0, '0');
			temp = dot.toString(); // 在前面补0
		}

		if (isSign) {

			temp = scale(temp, ".", 0);

			// Example with len = dec = 2: ".5" becomes "050" and returns "50", while "1.5" becomes
			// "150" and returns null.
			if (temp.charAt(0) != '0') {

				return null;
			}

			temp = temp.substring(1);
		} else {

			temp = scale(temp, ".", 0); // 去掉小数点
		}

		return temp;
	}

	/**
	 * 检验字符是否符合规则
	 * 
	 * @param str
	 *            校验的字符串
	 * @param regs
	 *            字符集
	 * @return 返回校验结果(true/false)
	 */
	public static boolean dataCheck(String str, String regs) {

		int i;
		StringBuffer temp = new StringBuffer(str);
		// Digits are mapped to '9' and characters absent from regs to 'X'. So a digit passes only
		// if regs holds '9', and any other character passes only if regs holds it or 'X'. An empty
		// str returns true.
		for (i = 0; i < temp.length(); i++) {

			char w = temp.charAt(i);

			if (w >= '0' && w <= '9') {
				w = '9';
			} else if (regs.indexOf(w) == -1) {
				w = 'X';
			}

			if (regs.indexOf(w) == -1) {
				return false;
			}
		}

		return true;
	}

	/**
	 * 根据EditString 将数字串 转换为MapString
	 * 
	 * @param value
	 *            需要转换的数字串
	 * @param formatStr
	 *            格式串字符集，只支持四种控制字符 '9','x'or'X','z','Z'
	 * @return
	 */
	public static String edit(String value, String formatStr) {

		char defaultC;
		char tempC = ' ';
		int temppos = 0;
		char tt;
		int sl, vl, i;
		sl = formatStr.length();
		vl = value.length();
		StringBuffer s = new StringBuffer(value);
		s.reverse();
		StringBuffer ss = new StringBuffer();
		// The format is walked right to left while value is consumed from its right end. '9', 'x',
		// 'X', 'z' and 'Z' each take one value character, and any other format character is copied
		// as a literal. Excess value is dropped: ("12345", "99") gives "45"; once value runs out,
		// positions are fed '0'.
		for (i = sl - 1; i >= 0; i--) {
			if (temppos < vl)
				defaultC = s.charAt(temppos);
			else {
				if (formatStr.charAt(i) == 'z' && formatStr.charAt(i) == 'Z')
					defaultC = ' ';
				else
					defaultC = '0';
			}
			switch (formatStr.charAt(i)) {
			case '9':

				if (defaultC >= '0' && defaultC <= '9')
					tempC = defaultC;
				else {
					if (defaultC == ' ')
						tempC = '0';
					else
						tempC = ' ';
				}
				ss.append(tempC);
				temppos++;
				break;
			case 'x':
			case 'X':
				ss.append(defaultC);
				temppos++;
				break;
			case 'z':
			case 'Z':
				if (defaultC >= '0' && defaultC <= '9')
					tempC = defaultC;
				else
					tempC = '0';
				ss.append(tempC);
				temppos++;
				break;
			default:
				ss.append(formatStr.charAt(i));
			}
		}
		s = ss;
		s.reverse();
		// Left to right, positions are blanked until a '9', 'x' or 'X' format position or a digit
		// 1-9. So ("1234", "ZZ,ZZ9") builds "01,234" and returns " 1,234", and ("5", "ZZ,ZZ9")
		// returns five spaces then "5".
		for (i = 0; i < sl; i++) {
			tt = s.charAt(i);
			if ((formatStr.charAt(i) == '9' || formatStr.charAt(i) == 'x'
					|| formatStr.charAt(i) == 'X')
					|| (tt >= '1' && tt <= '9'))
				break;
			s.setCharAt(i, ' ');
		}
		return s.toString();
	}

	/**
	 * 将经过packdecmal形成的byte数组解压成为带小数点的字符串
	 * 
	 * @param dstr
	 *            被解密的byte 数组
	 * @param dec
	 *            小数位数
	 * @return 解密后的字符串，非法返回空
	 */
	public static String formatPackDecimal(byte[] dstr, int dec) {

		int end = 0;
		String temp;
		StringBuffer result;

		// Short arrays are left-padded with zero bytes to (dec + 1) / 2 + 1 bytes: with dec 2,
		// {0x5C} becomes {0x00, 0x5C}.
		if (dstr.length < (dec + 1) / 2 + 1) {
			byte[] t = new byte[(dec + 1) / 2 + 1];
			System.arraycopy(dstr, 0, t, t.length - dstr.length, dstr.length);
			dstr = t;
		}

		temp = unPackDecimal(dstr);

		result = new StringBuffer();
		switch (temp.charAt(temp.length() - 1)) {

		case 'D':
		case 'B':
			result.append('-');
			break;
		default:
		}

		// The sign nibble is excluded; '.' goes before the last dec digits and leading zeros are
		// skipped, with a single '0' written just before the '.'. Example: {0x12, 0x34, 0x5D} with
		// dec 2 gives "-123.45", {0x00, 0x5C} gives "0.05". With dec 0 no '.' is written.
		for (int i = 0; i < temp.length() - 1; i++) {

			if (i == temp.length() - 1 - dec) {
				result.append('.');
			}

			if (end != 0 || temp.charAt(i) != '0') {

				end = 1;
				result.append(temp.charAt(i));
			} else if ((i + 1) == temp.length() - 1 - dec) {
				end = 1;
				result.append('0');
			}
		}

		return result.toString();
	}

	/**
	 * Renders an unsigned digit string with dec implied decimals: ("00123", 2) gives "1.23",
	 * ("12", 2) gives "0.12", and ("5", 3) gives "0.005".
	 */
	public static String formatDecimal(String value, int dec) {
		int end = 0;

		StringBuffer result = new StringBuffer();
		if (value.length() < dec) {
			result.append("0.");
			for (int i = dec - value.length(); i > 0; i--)
				result.append('0');
			result.append(value);
			return result.toString();
		}

		for (int i = 0; i < value.length(); i++) {

			if (i == value.length() - dec) {
				if (i == 0) {
					result.append('0');
				}
				result.append('.');
				end = 1;
			}

			if (end != 0 || value.charAt(i) != '0') {

				end = 1;
				result.append(value.charAt(i));
			} else if ((i + 1) == value.length() - dec) {
				end = 1;
				result.append('0');
			}

		}

		return result.toString();
	}

	public final static String dateToString(java.util.Date d, String sPattern) {
		java.text.SimpleDateFormat format = new java.text.SimpleDateFormat(
				sPattern);
		return format.format(d);
	}

	public final static java.util.Date stringToDate(String d, String sPattern) {
		java.text.SimpleDateFormat format = new java.text.SimpleDateFormat(
				sPattern);
		// Strict parsing rejects out-of-range fields such as month 13, and any parse failure
		// returns null; a bad pattern throws from the constructor above.
		try {
			format.setLenient(false);
			return format.parse(d);
		} catch (Exception e) {

		}
		return null;
	}

	/**
	 * 去除字符串首尾的全角空格
	 * 
	 * @param in
	 *            需要处理的字符串
	 * @return 去掉首尾全角空格以后的字符串
	 */
	public static String trim(String in) {

		int i;
		StringBuffer tb;

		tb = new StringBuffer(in);
		// Only U+3000 is stripped. The buffer is reversed so trailing ones can be deleted like
		// leading ones, then it is reversed back.
		for (i = 0; i < tb.length() && tb.charAt(i) == 0x3000; i++) {
		}

		tb.delete(0, i);
		tb.reverse();
		for (i = 0; i < tb.length() && tb.charAt(i) == 0x3000; i++) {
		}

		tb.delete(0, i);
		tb.reverse();

		return tb.toString();
	}
}

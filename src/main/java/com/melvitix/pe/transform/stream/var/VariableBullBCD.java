/*
 * Variable-length packed-BCD amount whose length prefix holds the number of digits, not bytes.
 * format runs the value through PackDecimalTransformerForVariableBullBCD, which leaves the digit
 * count under "$bcddatalength"; format then takes and removes it and writes it as a big-endian
 * prefix of getWidth bytes ahead of the packed bytes. parseStream reads the prefix, puts the count
 * back under the same key, derives the byte count and reads that many bytes. parse then lets the
 * inner transformer trim and format them.
 */
package com.melvitix.pe.transform.stream.var;

import com.melvitix.pe.transform.IOUtils;
import com.melvitix.pe.transform.TransformException;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * 变长字段报文单元。
 * 
 * 该报文单元主要对应于变长的字段，并采用BCD进行压缩，长度前缀为数字位数。
 * 
 * @see VariableObject
 */
public class VariableBullBCD extends VariableObject {

    private PackDecimalTransformerForVariableBullBCD packDecimal = new PackDecimalTransformerForVariableBullBCD();

    public VariableBullBCD() {
        setField(packDecimal);
    }

    public int getDecimal() {
        return packDecimal.getDecimal();
    }

    public void setDecimal(int decimal) {
        packDecimal.setDecimal(decimal);
    }

    public boolean isSigned() {
        return packDecimal.isSigned();
    }

    public void setSigned(boolean signed) {
        packDecimal.setSigned(signed);
    }

    /**
     * Builds the byte array by running the OutputStream overload below into a memory buffer.
     */
    @Override
	public Object format(Object data, Map context) throws TransformException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		format(out, data, context);
		return out.toByteArray();
	}
    
    @Override
    public void format(OutputStream out, Object data, Map context) throws TransformException {
        try {

            // A null value falls back to the default value; it may stay null only for an optional
            // field, otherwise formatting fails here.
            if (data == null) {
            	if(getDefaultValue() != null){
            		data = getDefaultValue();
            	}
            	if (data == null && !isOption()) {
                    throw new TransformException(getClass().getName() + ".format this field can't be null: "
                            + getName() + "Class: " + (data == null ? "null" : data.getClass().getName()));
                }
            }

            /*
			 * 首先从field处理获取指定类型的数据
			 */
			Object object = getField().format(data, context);
            
            // The key is removed right after it is read, so the count does not stay in the context
            // for later fields.
            Integer bcddatalength = (Integer)context.get("$bcddatalength");
            context.remove("$bcddatalength");

			/* 
			 * 调用formatStream来进一步处理并输出
			 */
			formatStream(out, object, context, bcddatalength);

		} catch (Exception e) {
			throw new TransformException(getClass().getName() + ".format error: " + getName(), e);
		}
    }

    @Override
    public Object parse(Object in, Map context) throws TransformException {
        try {

			/*
			 * 首先获取字节流中对应的字段数据
			 */
			Object object = parseStream((InputStream) in, context);

			/*
			 * 然后在调用field处理进一步格式化
			 */
			return getField().parse(object, context);

		} catch (Exception e) {
			throw new TransformException(getClass().getName() + ".parse error: " + getName(), e);
		}
    }
    
    /**
     * The prefix width in bytes is the character length of the type string, so a two-character
     * type gives a two-byte prefix.
     */
    private int getWidth() { // 长度字段的字节数
    	return getType().length();
    }
    
	public void formatStream(OutputStream out, Object object, Map context, int dataLength) throws TransformException {

		try {

			byte[] lengthBytes = new byte[getWidth()];
			if (object == null) { // 只输出全零的长度字段
				out.write(lengthBytes);
				return;
			}

			if (!(object instanceof byte[])) {
				throw new TransformException(getClass().getName() + ".formatStream error: " + getName()
						+ object.getClass().getName());
			}

			byte[] bytes = (byte[]) object;

			// 长度按大端序写入
			for (int i = 0; i < getWidth(); i++) {
				// Byte i takes bits from the high end: with width 2 and 300 digits the prefix is
				// 0x01 0x2C; bits above the width are dropped.
				lengthBytes[i] = (byte) ((dataLength >> (getWidth() - i - 1) * 8) & 0xff);
			}

			out.write(lengthBytes);
			out.write(bytes);

		} catch (Exception e) {
			throw new TransformException(getClass().getName() + ".format error: " + getName(), e);
		}
	}

	public Object parseStream(InputStream in, Map context) throws TransformException {
		try {

			byte[] lengthBytes = new byte[getWidth()];
			if (IOUtils.read(in, lengthBytes) == 0) {
				throw new TransformException(); // EOF
			}
			
			int realLength = 0;
			
			for (int i = 0; i < lengthBytes.length; i++) {
				// Reverses the format loop: 0x01 0x2C gives 1*256 + 44 = 300.
				realLength += (lengthBytes[i] & 0xff) << (getWidth() - i - 1) * 8;
			}
			
            int dataLength = realLength;
            
            context.put("$bcddatalength", dataLength); // dataLength 数字位数
            
            // With width 4 and the top bit set the shift gives a negative int, which is rejected
            // here; the count is already in the context by then.
            if (realLength < 0) {
				throw new TransformException(getClass().getName() + ".parseStream invalid length: " + getName());
			}

            // Digits become packed bytes, rounded up: 5 digits need 3 bytes and 4 digits need 2.
            // A signed value adds a sign nibble, so 4 digits need 3 bytes.
            realLength = isSigned() ? realLength / 2 + 1 : (realLength + 1) / 2;

			// A zero digit count returns an empty array without reading any data bytes.
			if (realLength == 0) {
				if (in.read(new byte[0]) == -1) { // EOF
					throw new TransformException();
				}
				return new byte[0];
			}

			// 按块读取，缓冲区随实际读到的数据增长
			byte[] buffer = new byte[Math.min(realLength, 4096)];
			ByteArrayOutputStream tmpBytes = new ByteArrayOutputStream(buffer.length);
			int remaining = realLength;
			while (remaining > 0) {
				// read may return fewer bytes than asked for, so the loop repeats until the
				// declared byte count has been read.
				int n = in.read(buffer, 0, Math.min(buffer.length, remaining));
				// If the stream ends before all declared bytes are read, it is an error.
				if (n == -1) { // EOF
					throw new TransformException();
				}
				tmpBytes.write(buffer, 0, n);
				remaining -= n;
			}

			return tmpBytes.toByteArray();

		} catch (Exception e) {
			throw new TransformException(getClass().getName() + ".parseStream error: " + getName(), e);
		}
	}
}

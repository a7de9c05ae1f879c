/*
 * Adds a 3-byte print header, X, Y and mode, in front of a variable-length field. format writes
 * the three header bytes and then whatever VariableField.format produces. parse skips the header,
 * reads a length byte, and may skip reserved bytes. It then collects the value, following
 * continuation segments, and maps the text through reverseMapping when one is set.
 */
package com.melvitix.pe.transform.sop;

import com.melvitix.pe.transform.IOUtils;
import com.melvitix.pe.transform.TransformException;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Map;

/**
 * Class PrinterVariableField打印用变长字段.
 */
public class PrinterVariableField extends VariableField {

	private int posX;
	private int posY;
	private int printMode; //打印模式
    
    public int getMode() {
        return printMode;
    }

    public int getX() {
        return posX;
    }

    public int getY() {
        return posY;
    }

    public void setMode(int i) {
        printMode = i;
    }

    public void setX(int i) {
        posX = i;
    }

    public void setY(int i) {
        posY = i;
    }
	
	public int length(){
		return getLen();
	}
	
	public Object format(Object context, Map obj) throws TransformException{  //格式化
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		try{
	    	// ByteArrayOutputStream.write(int) keeps only the low 8 bits, so each header value
	    	// takes exactly one byte.
	    	output.write(posX);
	    	output.write(posY);	        
	    	output.write(printMode);
	    	byte[] data = (byte[]) super.format(context, obj);
	    	output.write(data);
		}catch(Exception e){
			throw new TransformException("SOP PrinterVariableField.format error: "+getName()+e);    
		}
	    return output.toByteArray();
	 }
	
	public Object parse(Object context, Map obj) throws TransformException{ //解析
		InputStream in = (InputStream)context;
		ByteArrayOutputStream output = new ByteArrayOutputStream();

		try{
			IOUtils.readFull(in, new byte[3]); //跳过开头坐标和打印模式3字节
			byte[] data = new byte[1];
			IOUtils.readFull(in, data); //读变字长度
			int length = data[0] & 0xff; //长度

			// A length byte from CONTROL_LOW to CONTROL_HIGH is followed by a count byte, and that
			// many reserved bytes are discarded. Here length keeps its control value and is also
			// used as the read size below.
			if(length >= CONTROL_LOW && length <= CONTROL_HIGH){
				IOUtils.readFull(in, data); //读真实变字长度
				int pad = data[0] & 0xff;
				IOUtils.readFull(in, new byte[pad]); //去掉预留字节
			}
			while(true){
				// CONTINUATION_MARK means this segment is CONTINUATION_LENGTH bytes long and
				// another length byte follows. For example, 0xff, 250 bytes, then 0x0a and 10
				// bytes gives 260 bytes in total.
				int readLength = length == CONTINUATION_MARK ? CONTINUATION_LENGTH : length;
				byte[] value = new byte[readLength];
				IOUtils.readFull(in, value); //读真字段值
				output.write(value);
				if(length != CONTINUATION_MARK)
					break;
				IOUtils.readFull(in, data);  //读变字长度
				length = data[0] & 0xff; //长度
			}        
		}catch(Exception e){
			throw new TransformException("SOP VariableField.parse error: "+getName() + e);    
		}
		// The bytes are decoded with the platform default charset before the lookup.
		String target = new String(output.toByteArray());	
		if (reverseMapping != null) {
			// A text with no entry in the reverse mapping is returned unchanged.
			String temp = (String)reverseMapping.get(target);
			target = (temp == null ? target:temp);
		}
		return target;
	}
}

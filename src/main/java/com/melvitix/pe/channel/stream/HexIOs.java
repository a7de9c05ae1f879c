/*
 * Renders bytes as a hex dump and reads such a dump back. Each row shows an 8-digit hex offset,
 * sixteen bytes in hex with an extra gap after the eighth, and a text column where only codes 33
 * to 126 print and all others show as '.'. An optional index adds a marker row with carets under
 * that byte in both columns. read skips those marker rows and parses the hex column back into
 * bytes.
 */
package com.melvitix.pe.channel.stream;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.StringTokenizer;

public class HexIOs {

	public static void write(byte [] bytes){
		write(bytes,-1);
	}
	
	public static void write(byte [] bytes,int index){
		write(bytes,index,System.out);
	}
	
	public static void write(byte [] bytes,OutputStream out){
		write(bytes,-1,out);
	}
	
	public static void write(byte [] bytes,int index,OutputStream out){
	    try {
			out.write(toFormatHexString(bytes,index).getBytes());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	protected static String toFormatHexString(byte [] bytes,int index){
		StringBuffer buffer = new StringBuffer();
		for(int i=0;i<bytes.length;i+=16){
			int splitLen = (bytes.length-i)>=16?16:(bytes.length-i);
			
			String position = Integer.toHexString(i);
			for(int j=position.length();j<8;j++){
				buffer.append('0');
			}
			buffer.append(position);
			buffer.append("  ");
			for(int j=0;j<16;j++){
				if(j<splitLen){
					int value = bytes[j+i]&0xff;
					String hex = Integer.toHexString(value);
					if(hex.length() == 1){
						buffer.append("0");
					}
					buffer.append(hex);
					buffer.append(" ");
				} else {
					buffer.append("   ");
				}
				if(j==7){
					buffer.append(" ");
				}
			}
			
			buffer.append(" ");
			
			for(int j=0;j<16;j++){
					if(j >= splitLen){
						buffer.append(" ");
					} else {
						int _t_int = bytes[j+i] & 0xff;
						char _t_char = (char)_t_int;
						if(_t_int >= 32+1 && _t_int <= 126){
							buffer.append(_t_char);
						} else {
							buffer.append(".");
						}
					}
			}

			buffer.append(System.getProperty("line.separator"));
			
			// A marker row is added only when index lies strictly inside this row, after its first
			// byte. Index 29 falls in row 16 at column 13, past the gap, so 13*3+1+10 = 50 spaces
			// precede the first caret; the second caret lands at 73, under column 13 of the text
			// part, which starts at 60.
			if(index < i+16 && index > i){
				int realIndex = index-i;
				if(realIndex > 7){
					realIndex = realIndex*3+1;
				} else {
					realIndex = realIndex*3;
				}
				realIndex += 10;
				for(int k=0;k<realIndex;k++){
					buffer.append(' ');
				}
				buffer.append('^');
				for(int n=realIndex;n<(59+index-i);n++){
					buffer.append(' ');
				}
				buffer.append('^');
				
				buffer.append(System.getProperty("line.separator"));
			}
		}
		return buffer.toString();
	}
	
	public static byte [] read(InputStream in){
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			String line;
			while((line=reader.readLine())!=null){
				// Columns 10 to 57 hold exactly the hex area, so text-column characters, including
				// any '^', are never parsed; a line shorter than 58 characters makes substring
				// throw.
				String innerLine = line.substring(10,58);
				if(innerLine.indexOf('^') != -1){
					continue;
				}
				StringTokenizer token = new StringTokenizer(innerLine," ");
				while(token.hasMoreTokens()){
					String hexToken = token.nextToken();
					byte byteValue = (byte)Integer.parseInt(hexToken,16);
					out.write(byteValue);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return out.toByteArray();
	}

	public static void main(String[] args) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Round-trip check: dumps a sample with a marker at 29 into memory, reads it back, then
		// prints the original and the re-read bytes for comparison.
		HexIOs.write("wadfaa123tw45!%#!#@!$%&^(*_)+_+_>hn.,/;';'p[\u9999453253254".getBytes("UTF-8"),29,out);
		byte [] ret = HexIOs.read(new ByteArrayInputStream(out.toByteArray()));
		HexIOs.write("wadfaa123tw45!%#!#@!$%&^(*_)+_+_>hn.,/;';'p[\u9999453253254".getBytes("UTF-8"),29);
		System.out.println("comparing...");
		HexIOs.write(ret,29);
	}
}

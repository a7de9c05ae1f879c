/*
 * Static helpers read an exact number of bytes from an InputStream or skip bytes in it. Every read
 * helper goes through read(InputStream, byte[]), which loops because one InputStream.read call may
 * return fewer bytes than asked. The readFull variants throw IOException when the stream ends
 * early, while read returns what it got.
 */
package com.melvitix.pe.transform;

import java.io.IOException;
import java.io.InputStream;

/**
 * InputStream工具类
 * 
 */
public final class IOUtils {

	private IOUtils() {
	}
	
	public static byte[] readFull(InputStream in, int length) throws IOException{
		if (length < 0) {
			throw new IllegalArgumentException("length<0");
		}
		
		byte[] bytes = new byte[length];

		if (read(in, bytes) != length) {
			throw new IOException("read eof");
		}

		return bytes;
	}

	public static void readFull(InputStream in, byte[] buf) throws IOException {
		if (buf == null) {
			throw new IllegalArgumentException("buffer is null");
		}
		
		if (read(in, buf) != buf.length) {
			throw new IOException("read eof");
		}
	}
	
	public static byte[] read(InputStream in, int length) throws IOException{
		if (length < 0) {
			throw new IllegalArgumentException("length<0");
		}
		
		byte[] bytes = new byte[length];
		// The count is ignored, so on early end of stream the tail stays zero: length 8 with 5
		// bytes left gives 3 trailing zeros.
		read(in, bytes);
		return bytes;
	}

	public static int read(InputStream in, byte[] buf) throws IOException {
		if (buf == null) {
			throw new IllegalArgumentException("buffer is null");
		}

		int length = buf.length;
		
		if (length == 0){
			return 0;
		}

		int offset = 0;
		int readedLen ;
		while (offset < length) {
			readedLen = in.read(buf, offset, length - offset);
			// -1 means end of stream, and offset then holds the bytes read so far.
			if (readedLen == -1) {
				break;
			}
			
			offset += readedLen;
		}

		return offset;
	}
	
	/**
	 * 完全跳过参数所指定的byte数量的内容
	 */
	public static long skipFull(InputStream in, long skipBytes) throws IOException {
		// One skip call must cover the whole count, and any shorter result is reported as end of
		// stream.
		if (skipBytes != skip(in, skipBytes)) {
			throw new IOException("read eof");
		}

		return skipBytes;
	}

	/**
	 * 尽可能多的跳过，同InputStream.skip功能相同，返回实际跳过的byte数量
	 */
	public static long skip(InputStream in, long skipBytes) throws IOException {
		return in.skip(skipBytes);
	}
}

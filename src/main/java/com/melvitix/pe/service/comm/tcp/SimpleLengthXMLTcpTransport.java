/*
 * Frames messages as a four-byte big-endian length followed by that many bytes: writeStream sends
 * such a frame and readStream reads one back as a byte array.
 */
package com.melvitix.pe.service.comm.tcp;

import com.melvitix.pe.service.comm.CommunicationException;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SimpleLengthXMLTcpTransport extends AbstractTcpTransport {
	
	 protected Object readStream(InputStream is) throws CommunicationException,
		IOException {
		DataInputStream in = new DataInputStream(is);
	 	int len = in.readInt();
	 	if (len < 0)
	 		throw new IOException("invalid length: " + len);
	 	// The buffer is capped at 4096 bytes, so a large declared length is read in chunks rather
	 	// than allocated at once; a length of 0 skips the loop and returns an empty array.
	 	byte buf[] = new byte[Math.min(len, 4096)];
	 	ByteArrayOutputStream bout = new ByteArrayOutputStream(buf.length);
		int offset = 0;
		
		while (offset < len) {
			int readLength = in.read(buf, 0, Math.min(buf.length, len - offset));
			
			// On early end of stream, the bytes read so far are returned, which may be fewer than
			// len.
			if (readLength < 0) { // end
				break;
			}
			
			bout.write(buf, 0, readLength);
			offset += readLength;
		}
		
		return bout.toByteArray();
	 }

	protected void writeStream(OutputStream os, byte[] sndBuffer)
		throws IOException {
	    DataOutputStream out = new DataOutputStream(os);
		out.writeInt(sndBuffer.length);
		out.write(sndBuffer);
		out.flush();
	}
}

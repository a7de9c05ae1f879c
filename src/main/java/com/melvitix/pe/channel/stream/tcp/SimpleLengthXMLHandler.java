/*
 * Frames each message with a 4-byte big-endian length prefix. readStream reads the length and then
 * up to that many bytes, and writeStream writes the body's length before the body.
 */
package com.melvitix.pe.channel.stream.tcp;

import com.melvitix.pe.service.comm.Channel;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class SimpleLengthXMLHandler extends SimpleHandler {
	protected byte[] readStream(Channel channel) throws Exception {
		InputStream input = channel.getInputStream();
		DataInputStream dis = new DataInputStream(input);
		// the message is prefixed with its length as a 4-byte int
		int len = dis.readInt();
		if(len < 0)
			throw new IOException("Invalid message length: " + len);
		// grow the buffer as data arrives instead of allocating it up front
		ByteArrayOutputStream bout = new ByteArrayOutputStream(Math.min(len, 8192));
		byte[] chunk = new byte[Math.min(len, 8192)];
		// If the stream ends early, the loop stops and the returned array is shorter than the
		// declared length; a length of zero returns an empty array.
		for(int remaining = len, read; remaining > 0; remaining -= read) {
			read = dis.read(chunk, 0, Math.min(chunk.length, remaining));
			if(read < 0)
				break;
			bout.write(chunk, 0, read);
		}
		
		return bout.toByteArray();
	}

	protected void writeStream(Channel channel, byte[] outBuffer)
			throws IOException {
		DataOutputStream out = new DataOutputStream(channel.getOutputStream());
		out.writeInt(outBuffer.length);
		out.write(outBuffer);
		out.flush();
	}
}

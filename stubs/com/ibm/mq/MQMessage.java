/*
 * Stand-in for IBM MQ's com.ibm.mq.MQMessage (see MQQueueManager): the message descriptor fields
 * the project reads or sets and a body written and read as bytes.
 */
package com.ibm.mq;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;

public class MQMessage {

	public byte[] messageId = MQC.MQMI_NONE;

	public byte[] groupId = new byte[24];

	public String format = "        ";

	public int characterSet = 1208;

	public int messageSequenceNumber = 1;

	private ByteArrayOutputStream body = new ByteArrayOutputStream();

	private int readPosition;

	public void write(byte[] data) throws IOException {
		body.write(data);
	}

	public int getMessageLength() throws IOException {
		return body.size();
	}

	public void readFully(byte[] buffer) throws IOException {
		byte[] data = body.toByteArray();
		if (readPosition + buffer.length > data.length) throw new EOFException();
		System.arraycopy(data, readPosition, buffer, 0, buffer.length);
		readPosition += buffer.length;
	}

	byte[] getBody() {
		return body.toByteArray();
	}

	void setBody(byte[] data) {
		body.reset();
		body.write(data, 0, data.length);
		readPosition = 0;
	}
}

/*
 * Stand-in for IBM MQ's com.ibm.mq.MQQueue (see MQQueueManager): an open handle on a queue kept
 * in memory. put stores a copy of the message (a message without id gets a new one); get takes
 * the first message, or the first one with the wanted message id, waiting up to the wait
 * interval when MQGMO_WAIT is set.
 */
package com.ibm.mq;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;

public class MQQueue {

	private static long lastId;

	private final LinkedList messages;

	private final int openOptions;

	private boolean open = true;

	MQQueue(LinkedList messages, int openOptions) {
		this.messages = messages;
		this.openOptions = openOptions;
	}

	private static synchronized byte[] newMessageId() {
		long id = Math.max(System.currentTimeMillis() * 1000, lastId + 1);
		lastId = id;
		byte[] bytes = new byte[24];
		System.arraycopy("AMQ PE  ".getBytes(), 0, bytes, 0, 8);
		for (int i = 0; i < 8; i++) {
			bytes[23 - i] = (byte) (id >>> (8 * i));
		}
		return bytes;
	}

	public void put(MQMessage message, MQPutMessageOptions options) throws MQException {
		if (!open || (openOptions & MQC.MQOO_OUTPUT) == 0)
			throw new MQException(MQC.MQCC_FAILED, MQC.MQRC_NOT_OPEN_FOR_OUTPUT, this);
		if (message.messageId == null || Arrays.equals(message.messageId, MQC.MQMI_NONE)) {
			message.messageId = newMessageId();
		}
		MQMessage stored = new MQMessage();
		stored.messageId = message.messageId.clone();
		stored.groupId = message.groupId;
		stored.format = message.format;
		stored.characterSet = message.characterSet;
		stored.messageSequenceNumber = message.messageSequenceNumber;
		stored.setBody(message.getBody());
		synchronized (messages) {
			messages.addLast(stored);
			messages.notifyAll();
		}
	}

	public void get(MQMessage message, MQGetMessageOptions options) throws MQException {
		if (!open || (openOptions & MQC.MQOO_INPUT_AS_Q_DEF) == 0)
			throw new MQException(MQC.MQCC_FAILED, MQC.MQRC_NOT_OPEN_FOR_INPUT, this);
		boolean anyId = message.messageId == null || Arrays.equals(message.messageId, MQC.MQMI_NONE);
		boolean wait = (options.options & MQC.MQGMO_WAIT) != 0;
		long end = System.currentTimeMillis() + options.waitInterval;
		synchronized (messages) {
			while (true) {
				for (Iterator it = messages.iterator(); it.hasNext();) {
					MQMessage stored = (MQMessage) it.next();
					if (anyId || Arrays.equals(stored.messageId, message.messageId)) {
						it.remove();
						message.messageId = stored.messageId;
						message.groupId = stored.groupId;
						message.format = stored.format;
						message.characterSet = stored.characterSet;
						message.messageSequenceNumber = stored.messageSequenceNumber;
						message.setBody(stored.getBody());
						return;
					}
				}
				long left = end - System.currentTimeMillis();
				if (!wait || (options.waitInterval != MQC.MQWI_UNLIMITED && left <= 0))
					throw new MQException(MQC.MQCC_FAILED, MQC.MQRC_NO_MSG_AVAILABLE, this);
				try {
					messages.wait(options.waitInterval == MQC.MQWI_UNLIMITED ? 0 : left);
				} catch (InterruptedException e) {
					throw new MQException(MQC.MQCC_FAILED, MQC.MQRC_NO_MSG_AVAILABLE, this);
				}
			}
		}
	}

	public void close() throws MQException {
		open = false;
	}
}

/*
 * Stand-in for IBM MQ's com.ibm.mq.MQQueueManager: no queue manager and no MQ client can be had
 * here, so this is a queue manager inside the JVM. Every connection to the same queue manager
 * name shares its queues, which live in memory (a queue is made on first access). The connection
 * properties (host name, port, channel, CCSID, user) name no server here and are not used.
 */
package com.ibm.mq;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Map;

public class MQQueueManager {

	/** queue manager name -> (queue name -> LinkedList of stored messages) */
	private static final Map managers = new HashMap();

	private final Map queues;

	private boolean connected = true;

	public MQQueueManager(String queueManagerName, Hashtable properties) throws MQException {
		synchronized (managers) {
			Map q = (Map) managers.get(queueManagerName);
			if (q == null) {
				q = new HashMap();
				managers.put(queueManagerName, q);
			}
			this.queues = q;
		}
	}

	public MQQueue accessQueue(String queueName, int openOptions) throws MQException {
		if (!connected) throw new MQException(MQC.MQCC_FAILED, MQC.MQRC_HCONN_ERROR, this);
		synchronized (queues) {
			LinkedList messages = (LinkedList) queues.get(queueName);
			if (messages == null) {
				messages = new LinkedList();
				queues.put(queueName, messages);
			}
			return new MQQueue(messages, openOptions);
		}
	}

	public void disconnect() throws MQException {
		connected = false;
	}
}

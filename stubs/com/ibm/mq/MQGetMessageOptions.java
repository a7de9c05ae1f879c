/*
 * Stand-in for IBM MQ's com.ibm.mq.MQGetMessageOptions (see MQQueueManager).
 */
package com.ibm.mq;

public class MQGetMessageOptions {

	public int options;

	/** milliseconds, MQC.MQWI_UNLIMITED for no limit */
	public int waitInterval;
}

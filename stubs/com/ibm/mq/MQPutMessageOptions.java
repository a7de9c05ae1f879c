/*
 * Stand-in for IBM MQ's com.ibm.mq.MQPutMessageOptions (see MQQueueManager): the project sets no
 * option.
 */
package com.ibm.mq;

public class MQPutMessageOptions {
}

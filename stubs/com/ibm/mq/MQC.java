/*
 * Stand-in for IBM MQ's constants class com.ibm.mq.MQC (the IBM MQ client is not used here; see
 * MQQueueManager): only the constants the project uses.
 */
package com.ibm.mq;

public interface MQC {

	int MQOO_INPUT_AS_Q_DEF = 0x0001;

	int MQOO_OUTPUT = 0x0010;

	int MQGMO_WAIT = 0x0001;

	int MQGMO_FAIL_IF_QUIESCING = 0x2000;

	/** wait without limit */
	int MQWI_UNLIMITED = -1;

	/** no message id: get takes any message, put makes a new id */
	byte[] MQMI_NONE = new byte[24];

	int MQCC_FAILED = 2;

	int MQRC_NO_MSG_AVAILABLE = 2033;

	int MQRC_NOT_OPEN_FOR_INPUT = 2037;

	int MQRC_NOT_OPEN_FOR_OUTPUT = 2039;

	int MQRC_HCONN_ERROR = 2018;
}

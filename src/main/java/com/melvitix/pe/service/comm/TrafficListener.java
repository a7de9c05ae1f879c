package com.melvitix.pe.service.comm;

/**
 * Both listeners shown here cast the payload to byte[].
 */
public interface TrafficListener {
	/**
	 * on message send.
	 */
	public void onSend(long id, Object sendData, Object inputData, String formatName);

	/**
	 * on message received.
	 */
	public void onRcv(long id, Object rcvData, Object inputData, String parseName);
}

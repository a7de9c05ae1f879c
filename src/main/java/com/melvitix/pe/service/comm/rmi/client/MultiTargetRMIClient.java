/*
 * Broadcasts one Map to every configured SimpleRMIClient in list order, without stopping after a
 * success, and returns null once at least one target has accepted it. Each failure raises that
 * index's count in failCount; once a count reaches maxFailCount (3 by default), the target is
 * skipped until setTarget rebuilds the counts.
 */
package com.melvitix.pe.service.comm.rmi.client;

import com.melvitix.pe.service.comm.CommunicationException;
import com.melvitix.pe.service.comm.Transport;

import java.util.List;
import java.util.Map;

public class MultiTargetRMIClient implements Transport {
	private List target;
	private int[] failCount;

	private int maxFailCount = 3;

	public void setMaxFailCount(int maxFailCount) {
		this.maxFailCount = maxFailCount;
	}

	public void setTarget(List target) {
		this.target = target;
		failCount = new int[target.size()];
	}

	public Object submit(Object data) throws CommunicationException {
		SimpleRMIClient client;
		boolean delivered = false;

		for (int i = 0; i < target.size(); i++) {
			if (failCount[i] >= maxFailCount)
				continue;
			client = (SimpleRMIClient) target.get(i);
			try {
				// The Map cast sits inside the try, so data of another type counts as a failure
				// for every target; with an empty list nothing is delivered and submit throws.
				client.call((Map) data);
				delivered = true;
			} catch (Exception e) {
				failCount[i]++;
				continue;
			}
		}
		if (!delivered)
			throw new CommunicationException("No target accepted the data");
		return null;
	}
}

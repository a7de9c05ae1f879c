package com.melvitix.pe.trsflow;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Keeps the open transaction flows in memory by id. A flow is active or suspended (passive); only
 * an active one is returned by getTrsFlowContext. A flow not touched for timeout seconds is
 * dropped.
 */
public class TrsFlowManagerImpl implements TrsFlowManager {

	private TrsFlowIdGenerator trsFlowIdGenerator = new TrsFlowIdGeneratorImpl();

	/** Seconds a flow lives without being used. */
	private int timeout = 1800;

	private Map flows = new HashMap();

	private static class Entry {
		TrsFlowContext context;
		volatile boolean active = true;
		long lastAccess = System.currentTimeMillis();
	}

	public TrsFlowContext beginFlow() {
		TrsFlowContextImpl context = new TrsFlowContextImpl();
		context.setTrsFlowId(trsFlowIdGenerator.generate());
		Entry entry = new Entry();
		entry.context = context;
		synchronized (flows) {
			removeExpired();
			flows.put(context.getTrsFlowId(), entry);
		}
		return context;
	}

	public TrsFlowContext getTrsFlowContext(String trsFlowId) {
		Entry entry = get(trsFlowId);
		return entry != null && entry.active ? entry.context : null;
	}

	public void passiveFlow(String trsFlowId) {
		Entry entry = get(trsFlowId);
		if (entry != null) {
			entry.active = false;
		}
	}

	public TrsFlowContext activate(String trsFlowId) {
		Entry entry = get(trsFlowId);
		if (entry == null) {
			return null;
		}
		entry.active = true;
		return entry.context;
	}

	public void endFlow(String trsFlowId) {
		Entry entry;
		synchronized (flows) {
			entry = (Entry) flows.remove(trsFlowId);
		}
		if (entry != null) {
			entry.context.clear();
		}
	}

	private Entry get(String trsFlowId) {
		synchronized (flows) {
			removeExpired();
			Entry entry = (Entry) flows.get(trsFlowId);
			if (entry != null) {
				entry.lastAccess = System.currentTimeMillis();
			}
			return entry;
		}
	}

	private void removeExpired() {
		long oldest = System.currentTimeMillis() - timeout * 1000L;
		for (Iterator it = flows.values().iterator(); it.hasNext();) {
			if (((Entry) it.next()).lastAccess < oldest) {
				it.remove();
			}
		}
	}

	public void setTrsFlowIdGenerator(TrsFlowIdGenerator trsFlowIdGenerator) {
		this.trsFlowIdGenerator = trsFlowIdGenerator;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}
}

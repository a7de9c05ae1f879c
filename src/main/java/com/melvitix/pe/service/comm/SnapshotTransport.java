/*
 * Wraps another Transport and, while profiling is on, times each submit and counts concurrent,
 * successful and failed calls in atomic counters. The counters are read out both as Snapshot data
 * and as MonitorService data, and the latter adds the average time and the success rate. After
 * each measured call, every registered SnapshotNotifier is called with this object. setTransport
 * must be called before submit or the naming methods.
 */
package com.melvitix.pe.service.comm;

import com.melvitix.pe.common.socket.SocketBean;
import com.melvitix.pe.dynamic.core.monitor.MonitorEntry;
import com.melvitix.pe.dynamic.core.monitor.MonitorService;
import com.melvitix.pe.dynamic.core.monitor.Snapshot;
import com.melvitix.pe.dynamic.core.monitor.SnapshotNotifier;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.springframework.context.support.ApplicationObjectSupport;

public class SnapshotTransport extends ApplicationObjectSupport implements Transport, Snapshot, MonitorService {

	private final static String SUCCESS_PERCENT = "SuccessPercent";
	private final static String AVG_COST_TIME = "AvgCostTime";
	private final static String CUR_SYN_COUNT = "CurSynCount";
	private final static String MAX_SYN_COUNT = "MaxSynCount";
	private final static String FAIL_COUNT = "FailCount";
	private final static String SUCCESS_COUNT = "SuccessCount";
	private final static String MIN_COST_TIME = "MinCostTime";
	private final static String MAX_COST_TIME = "MaxCostTime";
	private final static String TOTAL_COST_TIME = "TotalCostTime";
	private Transport transport;

	/**
	 * Both this flag and openProfiler (set through setOpenSnapshot) must be true for submit to
	 * measure a call.
	 */
	private boolean openProfile = true;

	private AtomicLong totalCostTime = new AtomicLong(0);

	/**
	 * Starts at Long.MIN_VALUE so the first measured time always replaces it; getSnapshotData
	 * reports the untouched value as 0.
	 */
	private AtomicLong maxCostTime = new AtomicLong(Long.MIN_VALUE);

	/**
	 * Starts at Long.MAX_VALUE so the first measured time always replaces it; reported as 0 until
	 * then.
	 */
	private AtomicLong minCostTime = new AtomicLong(Long.MAX_VALUE);

	private AtomicLong failCount = new AtomicLong(0);

	private AtomicLong successCount = new AtomicLong(0);

	/**
	 * Highest number of measured submits seen in flight at once.
	 */
	private AtomicLong maxSynCount = new AtomicLong(0);
	private AtomicLong curSynCount = new AtomicLong(0);

	private List<SnapshotNotifier> notifiers = new ArrayList<SnapshotNotifier>();

	private MonitorEntry[] monitorEntries;

	private boolean openProfiler = true;
	private boolean monitorFlag = true;

	public SnapshotTransport() {

		// Describes the entries of getMonitorData; the two String entries are computed there, not
		// in getSnapshotData.
		monitorEntries = new MonitorEntry[] { new MonitorEntry(TOTAL_COST_TIME, "Long"),
				new MonitorEntry(MAX_COST_TIME, "Long"), new MonitorEntry(MIN_COST_TIME, "Long"),
				new MonitorEntry(SUCCESS_COUNT, "Long"), new MonitorEntry(FAIL_COUNT, "Long"),
				new MonitorEntry(MAX_SYN_COUNT, "Long"), new MonitorEntry(CUR_SYN_COUNT, "Long"),
				new MonitorEntry(AVG_COST_TIME, "String"), new MonitorEntry(SUCCESS_PERCENT, "String") };
	}

	public void setMonitor(boolean flag) {
		this.monitorFlag = flag;
	}

	public boolean isMonitor() {
		return monitorFlag;
	}

	public void setOpenSnapshot(boolean open) {
		this.openProfiler = open;
	}

	public boolean isOpenSnapshot() {
		return openProfiler;
	}

	/**
	 * Adds to any notifiers already registered rather than replacing them.
	 */
	public void setSnapshotNotifier(List<SnapshotNotifier> sns) {
		synchronized (notifiers) {
			notifiers.addAll(sns);
		}
	}

	public Map getSnapshotData() {
		Map result = new LinkedHashMap();
		result.put(TOTAL_COST_TIME, totalCostTime.get());
		long max = maxCostTime.get();
		// The conditional mixes int 0 with a long, so the value is still boxed as Long, which the
		// casts in getMonitorData rely on.
		result.put(MAX_COST_TIME, max == Long.MIN_VALUE ? 0 : max);
		long min = minCostTime.get();
		result.put(MIN_COST_TIME, min == Long.MAX_VALUE ? 0 : min);
		result.put(FAIL_COUNT, failCount.get());
		result.put(SUCCESS_COUNT, successCount.get());
		result.put(MAX_SYN_COUNT, maxSynCount.get());
		result.put(CUR_SYN_COUNT, curSynCount.get());
		return result;
	}

	public String getSnapshotName() {

		StringBuilder buf = new StringBuilder();
		if (transport instanceof SocketBean) {
			SocketBean sb = (SocketBean) transport;
			buf.append(sb.getHost());
			buf.append(":");
			buf.append(sb.getPort());
		} else {
			buf.append(transport.toString());
		}
		buf.append("|");
		// The identity hash keeps names apart for two wrappers of the same endpoint; host h and
		// port 9000 give 'h:9000|' plus the hex hash.
		buf.append(Integer.toHexString(hashCode()));
		return buf.toString();
	}

	public Object submit(Object data) throws CommunicationException {
		// Calls are measured only while both openProfile and openSnapshot are on.
		if (openProfile && openProfiler) {
			return submitInner(data);
		} else {
			return transport.submit(data);
		}
	}

	private Object submitInner(Object data) throws CommunicationException {
		try {

			// The call counts as in flight before timing starts; the finally block takes it back
			// out whether submit succeeds or fails.
			long cur = curSynCount.incrementAndGet();
			if (cur > maxSynCount.get()) {
				// not synchronized, so the maximum may be off slightly
				// under concurrent updates
				maxSynCount.set(cur);// use set instead of incrementAndGet
			}
			long start = System.currentTimeMillis();

			final Object obj = transport.submit(data);

			long now = System.currentTimeMillis();

			long time = now - start;

			totalCostTime.addAndGet(time);
			if (time > maxCostTime.get()) {
				// not synchronized, so the maximum may be off slightly
				// under concurrent updates
				maxCostTime.set(time);
			}
			if (time < minCostTime.get()) {
				minCostTime.set(time);// use set instead of incrementAndGet
			}

			successCount.incrementAndGet();

			return obj;
		} catch (CommunicationException e) {
			failCount.incrementAndGet();
			throw e;
		} finally {
			curSynCount.decrementAndGet();
			// Notify on a copy so the lock is not held while notifying
			List<SnapshotNotifier> copied = null;
			synchronized (notifiers) {
				copied = new ArrayList<SnapshotNotifier>(notifiers);
			}
			// Notifiers run on the calling thread after each measured call, success or failure. An
			// exception from one of them stops the rest and replaces the result or exception of
			// submit.
			for (SnapshotNotifier notifier : copied) {
				notifier.notify(this);
			}
		}
	}

	public void setTransport(Transport transport) {
		this.transport = transport;
		// A wrapped SnapshotTransport then stops measuring, so the same calls are not counted
		// twice.
		if (this.transport instanceof Snapshot) {
			((Snapshot) this.transport).setOpenSnapshot(false);
			((Snapshot) this.transport).setMonitor(false);
		}
	}

	public void registerSnapshotNotifier(SnapshotNotifier notify) {
		synchronized (notifiers) {
			this.notifiers.add(notify);
		}

	}

	public void unregisterSnapshotNotifier(SnapshotNotifier notify) {
		synchronized (notifiers) {
			this.notifiers.remove(notify);
		}
	}

	public String getSnapshotType() {
		return TRANSPORT;
	}

	public String getScope() {
		// For example 'Transport:h:9000|' followed by the hex hash.
		return this.getSnapshotType() + ":" + this.getSnapshotName();
	}

	public String getScopeName(Locale locale) {
		StringBuilder buf = new StringBuilder();
		if (transport instanceof SocketBean) {
			SocketBean sb = (SocketBean) transport;
			buf.append(sb.getHost());
			buf.append(":");
			buf.append(sb.getPort());
		} else {
			buf.append(transport.toString());
		}
		return buf.toString();
	}

	public String getPropname(String name, Locale locale) {
		// Uses the entry name as the message key and also as the default text; needs the
		// application context that Spring sets.
		return getApplicationContext().getMessage(name, null, name, locale);
	}

	public MonitorEntry[] getMonitorEntries() {
		return this.monitorEntries;
	}

	public Map getMonitorData() {

		Map data = getSnapshotData();
		// These unboxing casts depend on getSnapshotData storing Long values.
		long totalCostTime = (Long) data.get(TOTAL_COST_TIME);
		long successCount = (Long) data.get(SUCCESS_COUNT);
		long failCount = (Long) data.get(FAIL_COUNT);
		long totalCount = successCount + failCount;
		if (successCount != 0) {

			// totalCostTime grows only on success, so it is divided by successes alone: 1000 ms
			// over 3 calls gives 333.33, rounded half up to two places.
			String avg = new BigDecimal(totalCostTime).divide(new BigDecimal(successCount), 2,
					BigDecimal.ROUND_HALF_UP).toString();
			data.put(AVG_COST_TIME, avg);
		} else {
			// With no success yet, a fixed "0.00" avoids dividing by zero.
			data.put(AVG_COST_TIME, "0.00");
		}
		if (totalCount != 0) {
			// A fraction rather than a percent: 3 successes and 1 failure give 0.75.
			String percent = new BigDecimal(successCount).divide(new BigDecimal(totalCount), 2,
					BigDecimal.ROUND_HALF_UP).toString();
			data.put(SUCCESS_PERCENT, percent);
		} else {
			data.put(SUCCESS_PERCENT, "0.00");
		}
		return data;
	}

	public void setOpenProfile(boolean openProfile) {
		this.openProfile = openProfile;
	}

}

/*
 * Contract for a named, typed source of statistics that hands out its current values as a map,
 * accepts notifiers to call with itself, and carries two on/off flags.
 */
package com.melvitix.pe.dynamic.core.monitor;

import java.util.Map;

public interface Snapshot {
	public static final String TRANSPORT = "Transport";
	public static final String THREADPOOL = "ThreadPool";

	public Map getSnapshotData();

	public String getSnapshotName();

	public void registerSnapshotNotifier(SnapshotNotifier notify);

	public void unregisterSnapshotNotifier(SnapshotNotifier notify);

	public String getSnapshotType();

	public void setOpenSnapshot(boolean flag);

	public boolean isOpenSnapshot();

	public void setMonitor(boolean flag);

	public boolean isMonitor();

}

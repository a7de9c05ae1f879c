/*
 * Callback that a snapshot calls with itself to report new data.
 */
package com.melvitix.pe.dynamic.core.monitor;

public interface SnapshotNotifier {

	public void notify(Snapshot snapshot);

}

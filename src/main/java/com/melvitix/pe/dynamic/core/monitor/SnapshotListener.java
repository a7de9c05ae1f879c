/*
 * Callback told when a snapshot is added under a name or removed from it.
 */
package com.melvitix.pe.dynamic.core.monitor;

public interface SnapshotListener {

	public void onSnapshotAdded(String name, Snapshot snapshot);

	public void onSnapshotRemoved(String name, Snapshot snapshot);
}

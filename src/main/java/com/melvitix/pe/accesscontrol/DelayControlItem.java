/*
 * Resource item that carries a retry counter and a last-access timestamp, which DelayControlPolicy
 * compares against the current time.
 */
package com.melvitix.pe.accesscontrol;

public interface DelayControlItem extends ResourceItem {
	public int getCounter();

	public long getAccessDate();

	public void setCounter(int value);

	public void setAccessDate(long value);
}

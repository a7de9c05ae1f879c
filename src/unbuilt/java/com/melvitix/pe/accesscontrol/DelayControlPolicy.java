/*
 * Refuses a request whose key was recorded too recently: it looks the key up in the attacked
 * resource list, picks a short or long wait from the stored counter, and throws a
 * ValidationException if that wait has not yet passed. A key with no entry passes.
 */
package com.melvitix.pe.accesscontrol;

import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeException;
import com.melvitix.pe.validation.ValidationException;

public class DelayControlPolicy extends AbstractBruteForceAttackControlPolicy {
	/**
	 * Waits are in seconds; permit multiplies them by 1000 to compare with millisecond timestamps.
	 */
	private int shortDelayTime = 3;

	private int longDelayTime = 30;

	/**
	 * Counters below this get the short wait; counters at or above it get the long wait.
	 */
	private int baseCounter = 3;

	/**
	 * Once the counter reaches this value, a refused request also triggers the notification.
	 */
	private int warningCounter = 10;

	public void permit(Context context) throws PeException {
		String uniqueId = getUniqueIdResolver().resolve(context);
		ResourceList attackedResourceList = getAttackedResourceList();
		ResourceItem item = attackedResourceList.get(uniqueId);
		if (item == null)
			return;
		if (!(item instanceof DelayControlItem))
			throw new AccessControlRuntimeException(
					"system.runtime_type_mismatch");
		DelayControlItem resItem = (DelayControlItem) item;
		int counter = resItem.getCounter();
		// With the defaults, counter 2 gives a 3-second wait and counter 3 gives a 30-second wait.
		int delayTime = counter < getBaseCounter() ? getShortDelayTime()
				: getLongDelayTime();
		delayTime *= 1000;
		long accessDate = resItem.getAccessDate();
		long now = System.currentTimeMillis();
		// The test is strict, so a retry exactly at the limit is still refused; e.g. counter 5
		// with last access 20000 ms ago gives 20000 > 30000 false, and the request is refused.
		if (now - accessDate > delayTime) {
			return;
		}
		// Notification happens only on a refused request, before the exception is thrown.
		if (counter >= getWarningCounter() && getNotification() != null) {
			// 频率过高通知
			getNotification().notify(item);
		}
		throw new ValidationException("validation.resource_access_retry_too_fast");
	}

	public int getBaseCounter() {
		return baseCounter;
	}

	public int getLongDelayTime() {
		return longDelayTime;
	}

	public int getShortDelayTime() {
		return shortDelayTime;
	}

	public void setBaseCounter(int baseCounter) {
		this.baseCounter = baseCounter;
	}

	public void setLongDelayTime(int longDelayTime) {
		this.longDelayTime = longDelayTime;
	}

	public void setShortDelayTime(int shortDelayTime) {
		this.shortDelayTime = shortDelayTime;
	}

	public int getWarningCounter() {
		return warningCounter;
	}

	public void setWarningCounter(int warningCounter) {
		this.warningCounter = warningCounter;
	}
}

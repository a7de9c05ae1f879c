/*
 * Throttles access to a tracked resource. permit looks up the item for the id resolved from the
 * context and rejects the call when too little time has passed since the item's recorded access.
 * The wait grows from the short delay to the long one once the item's counter reaches baseCounter.
 * A rejection at warningCounter or above also passes the item to the notification, if one is set.
 */
package com.melvitix.pe.accesscontrol;

import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeException;
import com.melvitix.pe.validation.ValidationException;

/**
 * <p>
 * Title: 延时控制策略。
 * 若被攻击的资源的counter值达到了某一临界值，则使用较长的延时间隔，否则使用较短间隔
 * </p>
 *
 *
 */
public class DelayControlPolicy extends AbstractBruteForceAttackControlPolicy {

    /**
     * Delays are in seconds; permit multiplies them by 1000 to compare with milliseconds.
     */
    private int shortDelayTime = 3;
    private int longDelayTime = 30;
    private int baseCounter = 3;
    //达到此值，就通知
    private int warningCounter = 10;

    /**
     * 找到uniqueId为指定值的被保护的资源，如果存在并且最近两次在系统中的
     * 访问的间隔时间不大于限制时间（秒），则认为该访问为非法访问，会抛出ValidationException.
     *
     * @see com.melvitix.pe.accesscontrol.Policy#permit(Context)
     */
    public void permit(Context context) throws PeException{
        ResourceList resources = getAttackedResourceList();
        ResourceItem item = resources.get(getUniqueIdResolver().resolve(context));

        // An id with no tracked item is allowed at once.
        if (item == null) {
            return;
        }

        if (!(item instanceof DelayControlItem)) {
            throw new AccessControlRuntimeException("system.runtime_type_mismatch");
        }
        DelayControlItem dcItem = (DelayControlItem) item;
        int counter = dcItem.getCounter();
        // With the defaults, counters 0 to 2 wait 3 seconds and a counter of 3 or more waits 30
        // seconds.
        int limitTime = counter < getBaseCounter() ? getShortDelayTime() : getLongDelayTime();
        long delayNeeded = limitTime * 1000L;

        long lastAccessDate = dcItem.getAccessDate();
        long delay = System.currentTimeMillis() - lastAccessDate;
        // Example: counter 4 needs 30000 ms, so an access 12000 ms after the last one is rejected
        // and one 30001 ms after passes; a gap of exactly 30000 ms is rejected.
        if (delay > delayNeeded) {
            return;
        } else {
            // Notification happens only on a rejection, before the exception is thrown.
            if (counter >= getWarningCounter() && getNotification() != null) {
                getNotification().notify(item);
            }
            //间隔太短，不放行
            throw new ValidationException("validation.resource_access_retry_too_fast");
        }
    }

    /**
     * @return baseCounter
     */
    public int getBaseCounter() {
        return baseCounter;
    }

    /**
     * @return longDelayTime
     */
    public int getLongDelayTime() {
        return longDelayTime;
    }

    /**
     * @return shortDelayTime
     */
    public int getShortDelayTime() {
        return shortDelayTime;
    }

    /**
     * @param i baseCounter
     */
    public void setBaseCounter(int i) {
        baseCounter = i;
    }

    /**
     * @param i longDelayTime
     */
    public void setLongDelayTime(int i) {
        longDelayTime = i;
    }

    /**
     * @param i shortDelayTime
     */
    public void setShortDelayTime(int i) {
        shortDelayTime = i;
    }

    /**
     * @return Returns the warningCounter.
     */
    public int getWarningCounter() {
        return warningCounter;
    }
    /**
     * @param warningCounter The warningCounter to set.
     */
    public void setWarningCounter(int warningCounter) {
        this.warningCounter = warningCounter;
    }
}

/*
 * Keeps two ordered chains of item groups, left and right, each a TreeMap from group number to
 * Group, and handles events posted to it. A select event computes a key through
 * calculateGroupNumber, then takes and removes every left group numbered at or below the key and
 * every right group at or above it, handing each side's items to processMatchedGroup. Insert and
 * remove events turn the event into items through convert2Item, then add each item to the chain it
 * names or take it off. Each handled event works on the chains under one lock, and each operation
 * prints its call count and elapsed milliseconds every thousandth call.
 */
package com.melvitix.pe.service.queue;

import com.melvitix.pe.service.event.Event;
import com.melvitix.pe.service.event.EventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class MatchQueue implements EventListener {
    protected Log log = LogFactory.getLog(getClass());

    private Object id;

    /**
     * Guards both chains and is held for the whole of each match, insert, remove and dump.
     */
    private Object lock = new Object();

    private TreeMap leftGroups = new TreeMap();

    private TreeMap rightGroups = new TreeMap();

    public static final int SELECT_EVENT_TYPE = 1;

    public static final int INSERT_EVENT_TYPE = 2;

    public static final int REMOVE_EVENT_TYPE = 3;

    public static final int DUMP_EVENT_TYPE   = 9999;

    /**
     * Running millisecond totals paired with call counts, printed to standard error every
     * thousandth call.
     */
    private long matchTimeTotal = 0;

    private long matchCounter = 0;

    private long insertTimeTotal = 0;

    private long insertCounter = 0;

    private long removeTimeTotal = 0;

    private long removeCounter = 0;

    public MatchQueue(Object id) {
        this.id = id;
    }

    public Event post(Event event) {
        if (event.getType() == SELECT_EVENT_TYPE) {
            // 在左链上找组号小于等于比较关键字的所有关键字组
            match(event, true);
            // 在右链上找组号大于等于比较关键字的所有关键字组
            match(event, false);
        } else if (event.getType() == INSERT_EVENT_TYPE) {
            insert(event);
        } else if (event.getType() == REMOVE_EVENT_TYPE) {
            remove(event);
        } else if (event.getType() == DUMP_EVENT_TYPE) {
        	dump(event);
        } else {
        	// Unknown event types are returned as they are; every handled type returns null.
        	return event;
        }
        return null;
    }
    
    private void dump(Event event) {
    	synchronized (lock) {
    		System.err.println("Dump Left Queue");
    		dumpQueue(leftGroups);
    		System.err.println("Dump Right Queue");
    		dumpQueue(rightGroups);
    	}
    }
    
    private void dumpQueue(TreeMap groups) {
    	System.err.println("Queue size: " + groups.size());
    	int count = 0;
    	// The total sums member counts across all groups of one chain.
    	for (Object key : groups.keySet()) {
    		Group group = (Group) groups.get(key);
    		count += group.size();
    		System.err.println(group.getGroupNumber()+ "[" + group.size() + "]");
    	}
		System.err.println("Total item number: " + count);
    }

    private void match(Event event, boolean left) {
        long startTime = System.currentTimeMillis();
        synchronized (lock) {
            // 得到被搜索的链
            TreeMap queue = left ? leftGroups : rightGroups;

            // 根据Event事件计算关键字和匹配范围
            Integer currentGroupNumber = calculateGroupNumber(event);
            SortedMap matchedGroups;
            if (left) {
                // headMap excludes its bound, so key + 1 takes in the key itself: for key 5 it
                // takes groups numbered up to 5 but not 6.
                matchedGroups = queue.headMap(new Integer(currentGroupNumber.intValue() + 1));
            } else {
                // tailMap includes its bound, so key 5 takes group 5 and every group above it.
                matchedGroups = queue.tailMap(new Integer(currentGroupNumber.intValue()));
            }

            if (matchedGroups.size() != 0) {
                // 将多个关键字组的内容转换移到multiMatchedGroups中
            	int size = 0;
                // The groups are copied first because matchedGroups is a live view of the chain,
                // and removing from the chain while iterating that view would throw
                // ConcurrentModificationException.
                Map multiMatchedGroups = new HashMap(matchedGroups.size());
                for (Integer key : (Set<Integer>)matchedGroups.keySet()) {
                    Group group = (Group) matchedGroups.get(key);
                    multiMatchedGroups.put(key, group);
                    size += group.size();
                }

                // 将所有匹配到的Group从链上移除, 并把其中的Element放到list中
                List matchedItems = new ArrayList(size);
                for (Integer key : (Set<Integer>)multiMatchedGroups.keySet()) {
                    queue.remove(key);
                    Iterator iter = ((Group) multiMatchedGroups.get(key)).getMembers();
                    while (iter.hasNext()) {
                        matchedItems.add(iter.next());
                    }
                }

                // Runs while the lock is held, and only when at least one group matched.
                processMatchedGroup(matchedItems, left);
            }
        }
        long endTime = System.currentTimeMillis();
        matchCounter ++;
        matchTimeTotal += endTime - startTime;
        if (matchCounter % 1000 == 0) {
        	System.err.println("QueueId: " + id + " match counter: " + matchCounter + " time: " + matchTimeTotal);
        }
    }

    private void insert(Event event) {
        long startTime = System.currentTimeMillis();
        // Conversion runs before the lock is taken, which keeps subclass work out of the locked
        // section.
        Item[] itemList = convert2Item(event);
        synchronized (lock) {
            for (int i = 0; i < itemList.length; i++) {
                // 得到待插入的链
                TreeMap queue = itemList[i].isLeft() ? leftGroups : rightGroups;

                // 获得该链上和该item同组号的组
                Integer groupNumber = itemList[i].getGroupNumber();

                Group group = (Group) queue.get(groupNumber);
                // A group is created on first use; for an existing group, the put below stores the
                // same object again.
                if (group == null) {
                    group = new Group();
                    group.setGroupNumber(groupNumber);
                }
                group.addMember(itemList[i]);
                // 将具有该item的组 放入该链上
                queue.put(groupNumber, group);
            }
        }
        long endTime = System.currentTimeMillis();
        insertCounter ++;
        insertTimeTotal += endTime - startTime;
        if (insertCounter % 1000 == 0) {
        	System.err.println("QueueId: " + id + " insert counter: " + insertCounter + " time: " + insertTimeTotal);
        }
    }

    private void remove(Event event) {
        long startTime = System.currentTimeMillis();
        Item[] itemList = convert2Item(event);
        boolean success = false;
        synchronized (lock) {
            for (int i = 0; i < itemList.length; i++) {
                // success keeps only the last item's result, so afterRemove sees whether the final
                // item was removed; with no items it stays false.
                success = removeItem(itemList[i]);
            }

            // afterRemove is called inside the lock.
            afterRemove(event, success);
        }
        long endTime = System.currentTimeMillis();
        removeCounter ++;
        removeTimeTotal += endTime - startTime;
        if (removeCounter % 1000 == 0) {
        	System.err.println("QueueId: " + id + " remove counter: " + removeCounter + " time: " + removeTimeTotal);
        }
    }

    protected abstract void afterRemove(Event event, boolean success);

    public Object getId() {
        return id;
    }

    public void setId(Object id) {
        this.id = id;
    }

    protected abstract Integer calculateGroupNumber(Event event);

    protected abstract void processMatchedGroup(List gropuItems, boolean left);

    protected abstract Item[] convert2Item(Event event);

    /**
     * Returns false when the item's chain has no group with the item's number or that group has no
     * member with the item's id. A group left empty is dropped from its chain, so a select never
     * takes an empty group.
     */
    protected boolean removeItem(Item item) {
        // 得到待删除的链
        TreeMap queue = item.isLeft() ? leftGroups : rightGroups;

        // 获得该链上和该item同组号的组
        Integer groupNumber = item.getGroupNumber();
        Group group = (Group) queue.get(groupNumber);
        if (group == null) {
            return false;
        }

        // 移除该组上的item
        if (!group.removeMember(item)) {
            return false;
        }

        // 组内仍有成员则放回该链上, 否则从链上移除
        if (group.size() > 0) {
            queue.put(groupNumber, group);
        } else {
            queue.remove(groupNumber);
        }
        return true;
    }
}

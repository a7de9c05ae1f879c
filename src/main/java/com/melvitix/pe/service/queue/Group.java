/*
 * Holds the items that share one group number, keyed by item id, so adding an item whose id is
 * already present replaces the earlier one. Groups order by group number through compareTo, which
 * needs the number set on both sides.
 */
package com.melvitix.pe.service.queue;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Group implements Comparable {

    private Integer groupNumber;
    
    private Map members;

    public Group() {
        members = new HashMap(1000);
    }

    public int compareTo(Object object) {
        return getGroupNumber().compareTo(((Group)object).getGroupNumber());
    }

    public Integer getGroupNumber() {
        return groupNumber;
    }

    public void setGroupNumber(Integer groupNumber) {
        this.groupNumber = groupNumber;
    }
    
    public void addMember(Item item) {
        members.put(item.getId(), item);
    }

    public int size() {
        return members.size();
    }

    public boolean removeMember(Item item) {
        // True only when an item with that id was present, so callers can tell a removal from a
        // miss.
        return members.remove(item.getId()) != null;
    }

    /**
     * Removes the item with this id and returns nothing.
     */
    public void getMember(String id) {
        members.remove(id);
    }

    public Iterator getMembers() {
        return members.values().iterator();
    }
    
}

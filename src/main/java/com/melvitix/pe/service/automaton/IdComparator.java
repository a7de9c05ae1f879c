/*
 * Comparator contract that also keeps a key list string and prepares key data from an object.
 */
package com.melvitix.pe.service.automaton;

import java.util.Comparator;

public interface IdComparator extends Comparator {
    public String getKeyList();

    public void setKeyList(String ids);

    public Object initKeyData(Object obj);
}

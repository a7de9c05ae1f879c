/*
 * Orders State objects by descending priority: compare subtracts o1's priority from o2's, so
 * priority 5 sorts before priority 3 because 3 - 5 = -2.
 */
package com.melvitix.pe.service.automaton;

import java.io.Serializable;
import java.util.Comparator;

/**
 * 优先级比较比较器.
 */
public class PriorityComparator implements Comparator, Serializable {
    static final long serialVersionUID = 7955203246397156871L;

    public int compare(Object o1, Object o2) {
        State ele1 = (State) o2;
        State ele2 = (State) o1;
        return ele1.getPriority() - ele2.getPriority();
    }

}

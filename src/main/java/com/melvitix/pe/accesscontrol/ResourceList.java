/*
 * Contract for a store of resource items keyed by a string unique id, with lookup, removal and a
 * regular-expression search over the ids.
 */
package com.melvitix.pe.accesscontrol;

import java.util.Map;

public interface ResourceList {

    public void add(String uniqueId, ResourceItem item);

    public boolean remove(String uniqueId);

    public ResourceItem get(String uniqueId);

    /**
     * 得到与特定的正则表达式匹配的所有的Map项。<br>
     * 这么做基于的假设：<br>
     * 1.只是实现上将ResourceList看作一个Map，不是指所有的实现都有并且必须有个Map
     * 2.假定uniqueId是一个String;<br>
     * 
     * @param regex null表示全部，emptyString表示空串，否则表示一个正则表达式
     * @return 返回一个Map
     */
    public Map find(String regex);
}

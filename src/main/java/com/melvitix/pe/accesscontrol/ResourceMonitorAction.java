/*
 * Copies a filtered view of a configured resource list into the context. execute reads the
 * "pattern" value from the context, passes it to find, and stores the resulting map under
 * resourceName.
 */
package com.melvitix.pe.accesscontrol;

import com.melvitix.pe.action.AbstractExecutableAction;
import com.melvitix.pe.core.Context;
import com.melvitix.pe.core.PeException;

/**
 * 将系统中特定的ResourceList的内容通过模式匹配后取出来放到Context中去。
 *
 *
 */
public class ResourceMonitorAction extends AbstractExecutableAction {

    private ResourceList resourceList;
    private String resourceName;

    public void execute(Context context) throws PeException {
        // When no "pattern" is present, null is passed on, and the map-based list then returns
        // every entry; a non-string value fails the cast.
        context.setData(getResourceName(),
            getResourceList().find((String) context.getData("pattern")));
    }

    /**
     * @return Returns the resourceList.
     */
    public ResourceList getResourceList() {
        return resourceList;
    }
    /**
     * @return Returns the resourceName.
     */
    public String getResourceName() {
        return resourceName;
    }
    /**
     * @param resourceList The resourceList to set.
     */
    public void setResourceList(ResourceList resourceList) {
        this.resourceList = resourceList;
    }
    /**
     * @param resourceName The resourceName to set.
     */
    public void setResourceName(String resourceName) {
        this.resourceName = resourceName;
    }

}

/*
 * Plain holder for one resubmit-control entry: the id it is keyed by, the access time, and the
 * view name and model kept from the answer to that submission. ResubmitControlPolicy creates it
 * with only the id and time, and fills in the view and model later.
 */
package com.melvitix.pe.accesscontrol.dc;

public class ResubmitControlItemImpl implements ResubmitControlItem {

    private String uniqueId;
    /**
     * Milliseconds as from System.currentTimeMillis; the policy compares the age of this value
     * against its delay to expire the entry.
     */
    private long accessDate;
    private String viewName;
    //TODO: 可以在此处做缓存，做精细控制
    private Object model;
    
    /**
     * Leaves every field at its default: null strings, a null model and an access time of 0.
     */
    public ResubmitControlItemImpl(){
        
    }
    
    public ResubmitControlItemImpl(
                                String uniqueId,
                                long accessDate,
                                String viewName,
                                Object model){
        this.uniqueId=uniqueId;
        this.accessDate=accessDate;
        this.viewName=viewName;
        this.model=model;
    }
        
    /**
     * @see com.melvitix.pe.accesscontrol.dc.ResubmitControlItem#getAccessDate()
     */
    public long getAccessDate() {
        return accessDate;
    }

    /**
     * @see com.melvitix.pe.accesscontrol.dc.ResubmitControlItem#getModel()
     */
    public Object getModel() {
        return model;
    }

    /**
     * @see com.melvitix.pe.accesscontrol.dc.ResubmitControlItem#getViewName()
     */
    public String getViewName() {
        return viewName;
    }

    /**
     * @see com.melvitix.pe.accesscontrol.dc.ResubmitControlItem#setAccessDate(long)
     */
    public void setAccessDate(long l) {
        accessDate = l;
    }

    /**
     * @see com.melvitix.pe.accesscontrol.dc.ResubmitControlItem#setModel(java.lang.Object)
     */
    public void setModel(Object object) {
        model = object;
    }

    /**
     * @see com.melvitix.pe.accesscontrol.dc.ResubmitControlItem#setViewName(String)
     */
    public void setViewName(String string) {
        viewName = string;
    }

    /**
     * @see com.melvitix.pe.accesscontrol.ResourceItem#getUniqueId()
     */
    public String getUniqueId() {
        return uniqueId;
    }

    /**
     * @see com.melvitix.pe.accesscontrol.ResourceItem#setUniqueId(String)
     */
    public void setUniqueId(String string) {
        uniqueId = string;
    }

}

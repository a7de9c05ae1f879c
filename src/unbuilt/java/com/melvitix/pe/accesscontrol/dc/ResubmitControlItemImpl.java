/*
 * Plain mutable holder that implements ResubmitControlItem, filled either by the no-argument
 * constructor plus setters or by one constructor taking all four values.
 */
package com.melvitix.pe.accesscontrol.dc;

/**
 * 重提交消息对象：包含重提交的唯一标识、时间戳、页面数据模型，页面名等
 * 
 */
public class ResubmitControlItemImpl implements ResubmitControlItem {

	private String uniqueId;
	private long accessDate;

	private String viewName;
	/**
	 * Held by reference: the constructor and setModel store the caller's object as given, so later
	 * changes to that object show through getModel.
	 */
	private Object model;

	/**
	 * Leaves every field at its default: a null id, view name and model, and an access date of 0.
	 */
	public ResubmitControlItemImpl() {
		super();
	}

	/**
	 * Sets all four fields in one call, in the order id, access time, view name, model.
	 */
	public ResubmitControlItemImpl(final String uniqueId, final long accessDate,
			final String viewName, final Object model) {
		super();
		this.uniqueId = uniqueId;
		this.accessDate = accessDate;
		this.viewName = viewName;
		this.model = model;
	}

	/**
	 * 
	 * @see com.melvitix.pe.accesscontrol.dc.ResubmitControlItem#getAccessDate()
	 */
	public long getAccessDate() {
		return accessDate;
	}

	/**
	 * 
	 * @see com.melvitix.pe.accesscontrol.dc.ResubmitControlItem#getModel()
	 */
	public Object getModel() {
		return model;
	}

	/**
	 * 
	 * @see com.melvitix.pe.accesscontrol.dc.ResubmitControlItem#getViewName()
	 */
	public String getViewName() {
		return viewName;
	}

	/**
	 * 
	 * @see com.melvitix.pe.accesscontrol.dc.ResubmitControlItem#setAccessDate(long)
	 */
	public void setAccessDate(final long dateText) {
		// Stores the value of dateText as the access time without conversion.
		this.accessDate = dateText;
	}

	/**
	 * 
	 * @see com.melvitix.pe.accesscontrol.dc.ResubmitControlItem#setModel(java.lang.Object)
	 */
	public void setModel(final Object model) {
		this.model = model;
	}

	/**
	 * 
	 * @see com.melvitix.pe.accesscontrol.dc.ResubmitControlItem#setViewName(java.lang.String)
	 */
	public void setViewName(final String viewName) {
		this.viewName = viewName;
	}

	/**
	 * @see com.melvitix.pe.accesscontrol.dc.ResubmitControlItem#getUniqueId()
	 * @return 返回 uniqueId。
	 */
	public String getUniqueId() {
		// Null unless set through the constructor or setUniqueId.
		return uniqueId;
	}

	/**
	 * @see com.melvitix.pe.accesscontrol.dc.ResubmitControlItem#setUniqueId(java.lang.String)
	 * @param uniqueId
	 *            要设置的 uniqueId。
	 */
	public void setUniqueId(final String uniqueId) {
		this.uniqueId = uniqueId;
	}

}

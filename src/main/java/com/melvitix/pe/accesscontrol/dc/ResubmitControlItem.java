/*
 * Serializable resource item holding what is needed to handle a resubmitted request: its unique
 * id, its access time, and the view name and model to show again after a failed check.
 */
package com.melvitix.pe.accesscontrol.dc;

import com.melvitix.pe.accesscontrol.ResourceItem;

import java.io.Serializable;

/**
 * Item在重提交时存放重提交所需的信息的对象。
 * 
 */
public interface ResubmitControlItem extends ResourceItem, Serializable {
	public void setAccessDate(long text);

	/**
	 * 重提交访问时间。
	 */
	public long getAccessDate();

	public void setViewName(String viewName);

	/**
	 * ViewName{@see ModelAndView}
	 */
	public String getViewName();

	public void setModel(Object model);

	/**
	 * 重提交校验错误后页面所需的模型{@see ModelAndView}
	 */
	public Object getModel();

	public void setUniqueId(String uniqueId);

	public String getUniqueId();
	
}

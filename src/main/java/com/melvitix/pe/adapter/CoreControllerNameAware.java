/*
 * Lets the caller inject the core controller's bean name into an implementer.
 */
package com.melvitix.pe.adapter;

/**
 * 持有核心执行器名称的接口
 */
public interface CoreControllerNameAware {
	void setCoreControllerName(String coreControllerName);
}

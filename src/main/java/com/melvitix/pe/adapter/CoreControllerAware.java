/*
 * Lets the caller inject the core controller into an implementer.
 */
package com.melvitix.pe.adapter;

import com.melvitix.pe.core.CoreController;

/**
 * 持有核心执行器的接口
 */
public interface CoreControllerAware {
	void setCoreController(CoreController coreController);
}

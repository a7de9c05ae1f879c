package com.melvitix.pe.action.support;

import com.melvitix.pe.action.Executable;

/**
 * Service-backed action with a single execute step.
 */
public abstract class AbstractServiceExecutableAction extends
		AbstractServiceAction implements Executable {

}

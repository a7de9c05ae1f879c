package com.melvitix.pe.action;

import org.springframework.context.support.ApplicationObjectSupport;

/**
 * Executable action that also gets Spring application context access through
 * ApplicationObjectSupport.
 */
public abstract class AbstractContextAwareExecutableAction extends
		ApplicationObjectSupport implements Action, Executable {
}

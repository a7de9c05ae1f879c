package com.melvitix.pe.action;

/**
 * Base for single-step actions; subclasses supply execute(Context).
 */
public abstract class AbstractExecutableAction implements Action, Executable {
}

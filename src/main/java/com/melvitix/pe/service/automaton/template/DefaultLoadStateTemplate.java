package com.melvitix.pe.service.automaton.template;

/**
 * LoadStateTemplate as it is: after the events, the target state's data (or, for a list state,
 * its children's data under "List") becomes the reply, unless an "action" page loader is set.
 */
public class DefaultLoadStateTemplate extends LoadStateTemplate {
}

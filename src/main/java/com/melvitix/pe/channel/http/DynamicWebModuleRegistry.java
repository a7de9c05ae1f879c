package com.melvitix.pe.channel.http;

import org.springframework.context.ApplicationContext;

/**
 * A registry for dynamic web modules.
 */
public interface DynamicWebModuleRegistry {
	/**
	 * Looks up a context by module name; what an unknown name returns is left to implementations.
	 */
	ApplicationContext getContext(String name);
}

/*
 * Lazily creates the shared TagDefinitionRegister and loads it from the default path, holding the
 * class lock so that concurrent first callers create only one instance.
 */
package com.melvitix.pe.spring.config;

public class TagDefinitionRegisterFactory {

	private static TagDefinitionRegister tagDefinitionRegister;

	public static TagDefinitionRegister getTagDefinitionRegister() {

		synchronized (TagDefinitionRegisterFactory.class) {
			if (tagDefinitionRegister == null) {
				tagDefinitionRegister = new TagDefinitionRegister();
				tagDefinitionRegister.loadTagDefinitions(null);
			}
			return tagDefinitionRegister;
		}

	}
}

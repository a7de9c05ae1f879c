/*
 * Registers a single PeBeanDefinitionParser for every tag name in the shared
 * TagDefinitionRegister, plus the fixed names "bean" and "config"; the first call loads the tag
 * definitions.
 */
package com.melvitix.pe.spring.config;

import org.springframework.beans.factory.xml.NamespaceHandlerSupport;

public class PeNamespaceHandlerSupport extends NamespaceHandlerSupport {

	public void init() {
		// One parser shared by every registered tag.
		PeBeanDefinitionParser parser = new PeBeanDefinitionParser();
		for (String tag : TagDefinitionRegisterFactory
				.getTagDefinitionRegister().getTags()) {
			registerBeanDefinitionParser(tag, parser);
		}
		registerBeanDefinitionParser("bean", parser);
		registerBeanDefinitionParser("config", parser);
	}
}

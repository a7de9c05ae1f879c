/*
 * Base for listeners that register themselves with an EventDispatcher once Spring has set their
 * properties. setEventDispatcher must run before afterPropertiesSet, because registration reads
 * the dispatcher field.
 */
package com.melvitix.pe.service.event.support;

import com.melvitix.pe.service.event.EventDispatcher;
import com.melvitix.pe.service.event.EventListener;

import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;

public abstract class AbstractEventListener implements EventListener,
		InitializingBean {
	protected EventDispatcher dispatcher;

	private Object[] id;
	protected Log log = LogFactory.getLog(getClass());
	
	public void setEventDispatcher(EventDispatcher dispatcher) {
		this.dispatcher = dispatcher;
	}

	public void afterPropertiesSet() throws Exception {
		dispatcher.register(this);
	}
	
	public Object getId() {
		return id;
	}

	/**
	 * Splits the String on commas and spaces and drops duplicates, so "a, b,a" gives the two ids a
	 * and b, in HashSet order.
	 */
	public void setId(Object value) {
		Set set=new HashSet();
		StringTokenizer token = new StringTokenizer((String) value,", ");
		while(token.hasMoreTokens()){
			set.add(token.nextToken());
		}
		this.id=set.toArray();
	}
}

/*
 * Endpoint invoker that turns the request's QName into a transaction identity and runs it through
 * the core controller. invoke takes the QName stored under "QNameMapping.current", maps it through
 * identityMapping and writes the identity under identityName. It then executes a WebServiceContext
 * built from the data. The context's data map becomes the response, with the same QName put back
 * under "QNameMapping.current". identityMapping and coreController are required and are checked in
 * afterPropertiesSet.
 */
package com.melvitix.pe.channel.ws.srv;

import com.melvitix.pe.channel.ws.QNameMapping;
import com.melvitix.pe.core.CoreController;

import java.io.IOException;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.util.Assert;

/**
 * invoker Map.
 */
public class DefaultInvoker implements Invoker, InitializingBean {

	protected final Log logger = LogFactory.getLog(getClass());

	private String identityName = "transCode";

	private QNameMapping identityMapping;

	private CoreController controller; // CoreController

	/**
	 * identityName
	 * 
	 * @param idname
	 */
	public void setIdentityName(String idname) {
		this.identityName = idname;
	}

	private InvokerExceptionHandler exceptionHandler;

	/**
	 * InvokerExceptionHandler
	 * 
	 * @param h
	 */
	public void setExceptionHandler(InvokerExceptionHandler h) {
		this.exceptionHandler = h;
	}

	/**
	 * identityMapping
	 * 
	 * @param mapping
	 */
	public void setIdentityMapping(QNameMapping mapping) {
		this.identityMapping = mapping;
	}

	/**
	 * CoreController
	 * 
	 * @param ctrl
	 */
	public void setCoreController(CoreController ctrl) {
		this.controller = ctrl;
	}

	/**
	 * Checks that the required properties are set.
	 */
	public void afterPropertiesSet() throws IOException {
		Assert.notNull(this.identityMapping,
				"'identityMapping' must not be null");
		Assert.notNull(this.controller, "'coreController' must not be null");
	}

	/**
	 * Invoker
	 * 
	 * @see com.melvitix.pe.channel.ws.srv.Invoker#invoke(java.util.Map)
	 */
	public Map invoke(Map data) throws Exception {
		if (this.logger.isDebugEnabled())
			this.logger.debug("request data: " + data);

		// The key is removed rather than read, so the QName is not passed to the controller as
		// request data; it is put back on the response map later.
		QName type = (QName) data.remove("QNameMapping.current");
		String identity = this.identityMapping.toIdentity(type);
		if (identity != null) {
			if (this.logger.isDebugEnabled()) {
				this.logger.debug("mapping QName to identity: " + type + " -> "
						+ identity);
			}
			data.put(this.identityName, identity);

			WebServiceContext context = new WebServiceContext(identity, data);
			try {
				// With an exception handler set, the failure is handed to it with the context and
				// the response map is still returned, so whatever the handler writes into the
				// context reaches the caller.
				this.controller.execute(context);
			} catch (Exception e) {
				if (this.exceptionHandler == null)
					throw e;
				else {
					this.exceptionHandler.handleException(e, context);
				}
			}

			Map responseMap = context.getDataMap();
			if (this.logger.isDebugEnabled()) {
				this.logger.debug("response data: " + responseMap);
			}
			responseMap.put("QNameMapping.current", type);

			return responseMap;
		}

		// Reached whenever toIdentity returns null for the QName.
		throw new IllegalStateException("No Identity mapped by QNameMapping for "
				+ type);
	}
}

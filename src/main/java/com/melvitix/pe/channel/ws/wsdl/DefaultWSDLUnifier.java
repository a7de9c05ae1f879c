package com.melvitix.pe.channel.ws.wsdl;

import java.util.Iterator;
import java.util.List;

import javax.wsdl.Binding;
import javax.wsdl.BindingOperation;
import javax.wsdl.Definition;
import javax.wsdl.WSDLElement;
import javax.wsdl.WSDLException;
import javax.wsdl.extensions.soap.SOAPBody;
import javax.wsdl.extensions.soap12.SOAP12Body;

/**
 * Gives every SOAP 1.1/1.2 body of the bindings (imported WSDLs included) that leaves its use
 * unset the literal use, the document/literal form the service manager reads.
 */
public class DefaultWSDLUnifier implements WSDLUnifier {

	private static final String LITERAL = "literal";

	public boolean unify(Definition definition) throws WSDLException {
		boolean modified = false;
		for (Iterator<?> it = definition.getAllBindings().values().iterator(); it.hasNext();) {
			Binding binding = (Binding) it.next();
			for (Iterator<?> ops = binding.getBindingOperations().iterator(); ops.hasNext();) {
				BindingOperation op = (BindingOperation) ops.next();
				modified |= unifyBody(op.getBindingInput());
				modified |= unifyBody(op.getBindingOutput());
			}
		}
		return modified;
	}

	private boolean unifyBody(WSDLElement element) {
		if (element == null)
			return false;
		boolean modified = false;
		List<?> elements = element.getExtensibilityElements();
		for (int i = 0; i < elements.size(); i++) {
			Object ext = elements.get(i);
			if (ext instanceof SOAPBody && ((SOAPBody) ext).getUse() == null) {
				((SOAPBody) ext).setUse(LITERAL);
				modified = true;
			} else if (ext instanceof SOAP12Body && ((SOAP12Body) ext).getUse() == null) {
				((SOAP12Body) ext).setUse(LITERAL);
				modified = true;
			}
		}
		return modified;
	}
}

/*
 * Extends WS-Addressing 1.0 header parsing so that the RelatesTo header is also read into the
 * returned addressing properties. A static block looks up three non-public helper methods of
 * Addressing10 and the relatesTo field of MessageAddressingProperties by reflection, and makes
 * them accessible. Any lookup failure is logged and rethrown, so the class fails to initialise.
 * The constructor uses one of those helpers to build a namespace-qualified XPath for RelatesTo.
 * getMessageAddressingProperties runs the parent parsing first, then evaluates that XPath against
 * the SOAP header and writes the result into the parent's object through the field.
 */
package com.melvitix.pe.channel.ws.soap.addressing;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.Map;
import java.util.Properties;

import javax.xml.namespace.QName;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.ws.soap.SoapMessage;
import org.springframework.ws.soap.addressing.core.MessageAddressingProperties;
import org.springframework.ws.soap.addressing.version.Addressing10;
import org.springframework.xml.xpath.XPathExpression;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ExtendAddress10 extends Addressing10 {
	private static final Log logger = LogFactory.getLog(ExtendAddress10.class);
	private static final Method getSoapHeaderElementMethod;
	private static final Method createNormalizedExpressionMethod;
	private static final Method getUriMethod;
	/**
	 * Unlike the method handles this is not final, but it is only assigned in the static block;
	 * all instances share it and use it to write into whichever properties object setRelatesTo
	 * receives.
	 */
	private static Field relatesToField;

	static {
		try {
			getSoapHeaderElementMethod = getMethod(Addressing10.class,
					"getSoapHeaderElement", SoapMessage.class);
			createNormalizedExpressionMethod = getMethod(Addressing10.class,
					"createNormalizedExpression", QName.class, Map.class);
			getUriMethod = getMethod(Addressing10.class, "getUri", Node.class,
					XPathExpression.class);

			relatesToField = getField(MessageAddressingProperties.class,
					"relatesTo");
		} catch (Exception e) {
			if (logger.isErrorEnabled()) {
				logger.error(e.getMessage(), e);
			}
			throw new RuntimeException(e);
		}
	}

	/**
	 * Walks from clazz up through its superclasses until one of them declares the method with
	 * exactly these parameter types. When none does, the loop ends with tmp null and the thrown
	 * message lists the signature, e.g.
	 * "getUri(org.w3c.dom.Node,org.springframework.xml.xpath.XPathExpression)".
	 */
	private static Method getMethod(Class<?> clazz, String name,
			Class<?>... args) throws SecurityException, NoSuchMethodException {
		Method m = null;
		Class<?> tmp = clazz;
		while (tmp != null) {
			try {
				m = tmp.getDeclaredMethod(name, args);
				if (m != null)
					break;
			} catch (NoSuchMethodException e) {
				tmp = tmp.getSuperclass();
			}
		}
		if (m == null) {
			StringBuilder sb = new StringBuilder();
			sb.append(name);
			sb.append("(");
			if (args != null) {
				for (int i = 0; i < args.length; i++) {
					if (i > 0)
						sb.append(",");

					sb.append(args[i].getName());
				}
			}
			sb.append(")");
			throw new NoSuchMethodException("class " + clazz.getName()
					+ " no such method:" + sb.toString());
		}
		if (!m.isAccessible()) {
			m.setAccessible(true);
		}
		return m;
	}

	/**
	 * Unlike getMethod, this finds only fields declared directly on clazz, not inherited ones.
	 */
	private static Field getField(Class<?> clazz, String name)
			throws SecurityException, NoSuchFieldException {
		Field f = clazz.getDeclaredField(name);
		if (!f.isAccessible()) {
			f.setAccessible(true);
		}
		return f;
	}

	private final XPathExpression relatesToExpression;

	public ExtendAddress10() {
		Properties namespaces = new Properties();
		// Binds the addressing prefix to its namespace URI so the expression built from the
		// qualified RelatesTo name resolves against header elements.
		namespaces.setProperty(getNamespacePrefix(), getNamespaceUri());
		try {
			this.relatesToExpression = (XPathExpression) createNormalizedExpressionMethod
					.invoke(this, getRelatesToName(), namespaces);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public MessageAddressingProperties getMessageAddressingProperties(
			SoapMessage message) {
		MessageAddressingProperties props = super
				.getMessageAddressingProperties(message);
		try {
			Element headerElement = (Element) getSoapHeaderElementMethod.invoke(
					this, message);
			// A null result means the header carried no RelatesTo, and the value already in props
			// is then left unchanged.
			URI relatesTo = getUri(headerElement, this.relatesToExpression);
			if (relatesTo != null) {
				setRelatesTo(props, relatesTo);
			}
			return props;
		} catch (Exception e) {
			// Reflection errors, including InvocationTargetException wrapping failures thrown
			// inside the invoked helpers, all surface here as RuntimeException.
			throw new RuntimeException(e);
		}
	}

	private URI getUri(Element headerElement, XPathExpression expression) {
		try {
			return (URI) getUriMethod.invoke(this, headerElement, expression);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private void setRelatesTo(MessageAddressingProperties props, URI relatesTo) {
		try {
			relatesToField.set(props, relatesTo);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}

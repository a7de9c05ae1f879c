package com.melvitix.pe.channel.http.tag.ext;

import java.beans.FeatureDescriptor;
import java.util.Iterator;
import java.util.Map;

import javax.el.ArrayELResolver;
import javax.el.BeanELResolver;
import javax.el.CompositeELResolver;
import javax.el.ELContext;
import javax.el.ELResolver;
import javax.el.FunctionMapper;
import javax.el.ListELResolver;
import javax.el.MapELResolver;
import javax.el.VariableMapper;

/**
 * Builds EL contexts whose top-level names are resolved against one object: the keys of a Map,
 * or the properties of a bean. Nested properties go through the standard map, list, array and
 * bean resolvers.
 */
public final class ELFactory {

	private ELFactory() {
	}

	/**
	 * @param target the Map or bean that top-level names are resolved against
	 * @param functions the functions the expressions may call, or null for none
	 */
	public static ELContext getELContext(Object target, FunctionMapper functions) {
		CompositeELResolver resolver = new CompositeELResolver();
		resolver.add(new TargetELResolver(target));
		resolver.add(new MapELResolver(true));
		resolver.add(new ListELResolver(true));
		resolver.add(new ArrayELResolver(true));
		resolver.add(new BeanELResolver(true));
		return new TargetELContext(resolver, functions);
	}

	private static final class TargetELContext extends ELContext {
		private final ELResolver resolver;
		private final FunctionMapper functions;

		TargetELContext(ELResolver resolver, FunctionMapper functions) {
			this.resolver = resolver;
			this.functions = functions;
		}

		public ELResolver getELResolver() {
			return resolver;
		}

		public FunctionMapper getFunctionMapper() {
			return functions;
		}

		public VariableMapper getVariableMapper() {
			return null;
		}
	}

	/** Resolves a name with no base object as a key or property of the target. */
	private static final class TargetELResolver extends ELResolver {
		private final Object target;
		private final ELResolver inner;

		TargetELResolver(Object target) {
			this.target = target;
			this.inner = (target instanceof Map) ? new MapELResolver(true) : new BeanELResolver(true);
		}

		public Object getValue(ELContext context, Object base, Object property) {
			if (base != null) {
				return null;
			}
			context.setPropertyResolved(true);
			if (target instanceof Map) {
				return ((Map<?, ?>) target).get(property);
			}
			try {
				return inner.getValue(context, target, property);
			} catch (javax.el.PropertyNotFoundException e) {
				return null;
			}
		}

		public Class<?> getType(ELContext context, Object base, Object property) {
			if (base != null) {
				return null;
			}
			context.setPropertyResolved(true);
			return Object.class;
		}

		public void setValue(ELContext context, Object base, Object property, Object value) {
			if (base == null) {
				inner.setValue(context, target, property, value);
			}
		}

		public boolean isReadOnly(ELContext context, Object base, Object property) {
			if (base != null) {
				return false;
			}
			context.setPropertyResolved(true);
			return true;
		}

		public Iterator<FeatureDescriptor> getFeatureDescriptors(ELContext context, Object base) {
			return null;
		}

		public Class<?> getCommonPropertyType(ELContext context, Object base) {
			return base == null ? Object.class : null;
		}
	}
}

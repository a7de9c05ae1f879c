/*
 * Converts objects to maps and maps back into objects. The shared INSTANCE is picked once, when
 * BeanMapHolder initializes, from a system property: javassist by default, cglib or beanwrapper,
 * or else any class name that can be instantiated. AbstractBenaMap handles the null and Map cases
 * itself and passes only real beans to the subclass hooks toMapInner and fromMapInner.
 */
package com.melvitix.pe.common.util.beanmap;

import com.melvitix.pe.common.util.beanmap.impl.BeanWrapperBeanMap;
import com.melvitix.pe.common.util.beanmap.impl.CglibBeanMap;
import com.melvitix.pe.common.util.beanmap.impl.JavassistBeanMap;
import com.melvitix.pe.core.PeRuntimeException;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 对象属性交互
 *
 */
public interface BeanMap {

	String BEANMAP_PROPERTY = "com.melvitix.pe.service.bean2map";

	String JAVASSIST_BEANMAP = "javassist";

	String CGLIB_BEANMAP = "cglib";

	String BEANWRAPPER_BEANMAP = "beanwrapper";

	static final BeanMap INSTANCE = BeanMapHolder.getBeanMap();

	public Map<?, ?> toMap(Object bean);

	public <T> T fromMap(Map<?, ?> beanMap, Class<T> beanClass, T bean);

	static class BeanMapHolder {

		private static final Log logger = LogFactory
				.getLog(BeanMap.class);

		/**
		 * The property is read only once, while the holder class initializes, so setting it
		 * afterwards has no effect on INSTANCE.
		 */
		private static String beanmap = System.getProperty(
				BEANMAP_PROPERTY, JAVASSIST_BEANMAP);

		private static final BeanMap INSTANCE = newInstance();

		static BeanMap newInstance() {
			if (logger.isInfoEnabled()) {
				logger.info(BEANMAP_PROPERTY + "=" + beanmap);
			}
			BeanMap instance = null;
			if (JAVASSIST_BEANMAP.equals(beanmap)) {
				instance = new JavassistBeanMap();
			} else if (CGLIB_BEANMAP.equals(beanmap)) {
				instance = new CglibBeanMap();
			} else if (BEANWRAPPER_BEANMAP.equals(beanmap)) {
				instance = new BeanWrapperBeanMap();
			} else {
				// Any other value is taken as a class name with a no-arg constructor. If loading,
				// instantiation or the cast fails, only a log entry is written and null is
				// returned, which leaves BeanMap.INSTANCE null.
				try {
					instance = (BeanMap) Class.forName(beanmap).newInstance();
				} catch (Exception e) {
					if (logger.isErrorEnabled()) {
						logger.error("BeanMap class " + beanmap
								+ " not initialized, cause: " + e.getMessage());
					}
				}
			}
			return instance;
		}

		private BeanMapHolder() {
		}

		static BeanMap getBeanMap() {
			return INSTANCE;
		}
	}

	abstract class AbstractBenaMap implements BeanMap {

		public Map<?, ?> toMap(Object bean) {
			if (bean == null) {
				return null;
			}
			// A Map is returned as the same object, so toMapInner only ever receives non-map
			// beans.
			if (bean instanceof Map) {
				return (Map<?, ?>) bean;
			}
			return toMapInner(bean);
		}
		
		protected abstract Map<?, ?> toMapInner(Object bean);
		

		@SuppressWarnings("unchecked")
		public <T> T fromMap(Map<?, ?> beanMap, Class<T> beanClass, T bean) {
			if (beanMap == null) {
				return null;
			}
			if (beanClass == Map.class) {
				return (T) beanMap;
			}
			// The map itself is returned when Map is requested or when its runtime class equals
			// beanClass exactly.
			if (beanMap.getClass() == beanClass) {
				return (T) beanMap;
			}
			// Other Map targets receive the entries through putAll: into bean when one is given,
			// otherwise into a new beanClass instance. Any failure is rethrown as
			// PeRuntimeException.
			if (Map.class.isAssignableFrom(beanClass)) {
				try {
					Map map = (bean == null) ? (Map) beanClass.newInstance()
							: (Map) bean;
					map.putAll(beanMap);
					return (T) map;
				} catch (Exception e) {
					throw new PeRuntimeException(e.getMessage(), e);
				}
			}
			return fromMapInner(beanMap, beanClass, bean);
		}

		protected abstract <T> T fromMapInner(Map<?, ?> beanMap, 
				Class<T> beanClass, T bean);
	}
}

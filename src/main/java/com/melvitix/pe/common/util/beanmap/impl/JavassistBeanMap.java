/*
 * Generates a Converter class for each bean class at runtime with Javassist and caches one
 * instance per class. The converter's toMap and fromMap call the bean's getters and setters
 * directly. getConverter first checks converters added through register, then the generated cache,
 * and builds a new converter under a global lock on first use. The source of both methods is
 * assembled as Java text from Introspector property descriptors, using only properties with both a
 * getter and a setter and keys from NameUtils.getConvertedName. Generated toMap boxes primitives
 * and skips null object values; generated fromMap converts each non-null map value with
 * TransformUtils and passes it to the setter.
 */
package com.melvitix.pe.common.util.beanmap.impl;

import com.melvitix.pe.common.util.ClassUtils;
import com.melvitix.pe.common.util.beanmap.BeanMap;
import com.melvitix.pe.common.util.beanmap.NameUtils;
import com.melvitix.pe.common.util.beanmap.PrimitiveUtils;
import com.melvitix.pe.common.util.beanmap.TransformUtils;
import com.melvitix.pe.core.PeRuntimeException;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import javassist.ClassClassPath;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.CtNewMethod;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 立即编译成字节码的方式实现，每个类生成一个转换器并缓存
 */
public class JavassistBeanMap extends BeanMap.AbstractBenaMap{
	
	
	private static Log logger = LogFactory.getLog(JavassistBeanMap.class);
	/**
	 * One default pool is shared by all conversions, and every generated class is created in it.
	 */
	private static ClassPool classPool = ClassPool.getDefault();

	private static String getConvertedName(String name) {
		return NameUtils.getConvertedName(name);
	}

	static {
		// Adds the class path of the loader that loaded this class, so the pool can resolve
		// Converter and the other types named in the generated source, not only those on the
		// system class path.
		ClassClassPath path = new ClassClassPath(JavassistBeanMap.class);
		classPool.insertClassPath(path);
	}

	/**
	 * Holds generated converters keyed by bean class; customConverts holds the ones passed to
	 * register, which getConverter checks first.
	 */
	private static ConcurrentHashMap<Class<?>, Converter> converts = new ConcurrentHashMap<Class<?>, Converter>();
	private static ConcurrentHashMap<Class<?>, Converter> customConverts = new ConcurrentHashMap<Class<?>, Converter>();

	/**
	 * A registered converter takes precedence over a generated one for that class, even one
	 * already cached.
	 */
	public static void register(Class<?> clazz, Converter convert) {
		customConverts.put(clazz, convert);
	}

	/**
	 * Serializes the cache check and the generation step, so only one thread at a time generates
	 * and defines a converter class.
	 */
	private static final ReentrantLock lock = new ReentrantLock();

	private static String getClassName(Class<?> clazz) {
		return NameUtils.getClassName(clazz);
	}

	/**
	 * toMap reads a bean into a new map; fromMap fills the given object, or a new instance when it
	 * is null, and returns it.
	 */
	public static interface Converter {
		Map toMap(Object object);

		Object fromMap(Map map, Object object);
	}

	@Override
	protected Map<?, ?> toMapInner(Object obj) {
		return getConverter(obj.getClass()).toMap(obj);
	}

	@Override
	protected <T> T fromMapInner(Map<?, ?> map, Class<T> clazz, T object) {
		@SuppressWarnings("unchecked")
		T dest = (T) getConverter(clazz).fromMap(map, object);
		return dest;
	}

	private static CtClass make(Class<?> clazz) throws Exception {
		// The generated class name is the bean's name plus "$Converter"; for example com.x.User
		// gets com.x.User$Converter, in the same package.
		CtClass ctClass = classPool.makeClass(clazz.getName() + "$Converter");
		CtClass inf = classPool.getCtClass(Converter.class.getName());
		ctClass.setInterfaces(new CtClass[] { inf });

		CtMethod method = CtNewMethod.make(createToMapMethod(clazz), ctClass);
		ctClass.addMethod(method);

		CtMethod fromMapMethod = CtNewMethod.make(createFromMapMethod(clazz),
				ctClass);
		ctClass.addMethod(fromMapMethod);
		return ctClass;
	}

	private static String createToMapMethod(Class<?> clazz) throws Exception {
		StringBuilder sb = new StringBuilder();

		// The generated source uses raw types only, because the Javassist source compiler does not
		// accept generics.
		sb.append("public java.util.Map toMap(Object __obj){\n");
		sb.append("java.util.Map __map=new java.util.HashMap();\n");
		String clazzName = getClassName(clazz);
		sb.append(clazzName).append(" __thisobj=(").append(clazzName).append(
				")__obj;\n");
		for (PropertyDescriptor prop : Introspector.getBeanInfo(clazz)
				.getPropertyDescriptors()) {
			String name = prop.getName();

			Method getter = prop.getReadMethod();
			Method setter = prop.getWriteMethod();

			if (setter == null || getter == null) {
				continue;
			}

			Class<?> type = prop.getPropertyType();
			// A primitive is boxed through its wrapper's valueOf, e.g.
			// java.lang.Integer.valueOf(__thisobj.getAge()) for an int age, so primitive
			// properties are always put, even when zero.
			if (type.isPrimitive()) {
				String value = PrimitiveUtils.getWrapperType(type).getName()
						+ ".valueOf(__thisobj." + getter.getName() + "())";
				sb.append("__map.put(\"").append(getConvertedName(name)).append("\",").append(
						value).append(");\n");
			} else {
				// The prefixed property name is used as a local variable name in the generated source.
				sb.append("Object __v_").append(name).append("=__thisobj.").append(
						getter.getName()).append("();\n");
				// Object-typed values are put only when non-null, like the null skip in the other
				// implementations' toMap.
				sb.append("if(__v_" + name + "!=null){\n");
				sb.append("__map.put(\"").append(getConvertedName(name)).append("\",__v_").append(name).append(");\n");
				sb.append("}\n");
			}
		}
		sb.append("return __map;\n");
		sb.append("}");
		if (logger.isDebugEnabled()) {
			logger.debug(clazz.getName() + " \n" + sb.toString());
		}
		return sb.toString();
	}

	private static String createFromMapMethod(Class<?> clazz) throws Exception {
		StringBuilder sb = new StringBuilder();

		sb
				.append("public Object fromMap(java.util.Map __map, java.lang.Object __object){\n");

		String clazzName = getClassName(clazz);
		// The generated line casts either the passed object or ClassUtils.newInstance(Type.class)
		// to the bean type.
		sb.append(clazzName).append(" __obj = (").append(clazzName).append(")(__object==null ?  ").append(ClassUtils.class.getName()).append(".newInstance(").append(clazzName).append(".class) : __object);\n");

		for (PropertyDescriptor prop : Introspector.getBeanInfo(clazz)
				.getPropertyDescriptors()) {

			String name = prop.getName();

			Method getter = prop.getReadMethod();
			Method setter = prop.getWriteMethod();

			if (setter == null || getter == null) {
				continue;
			}

			// Each property gets its own local named __v_ plus the property name, holding the raw
			// map value.
			sb.append("Object __v_" + name + "=__map.get(\"").append(getConvertedName(name)).append("\");\n");
			sb.append("if(__v_" + name + "!=null){\n");
		
			Class<?> type = prop.getPropertyType();

			String value = "__v_" + name;
		
			// Declares a typed local named "_" plus the raw local's name, e.g. ___v_age for age.
			// It is assigned the result of TransformUtils.convert, cast to the wrapper class for a
			// primitive or to the type itself otherwise, then followed by the suffix from
			// PrimitiveUtils.getValueString.
			sb.append(NameUtils.getClassName(type)).append(" _");
			sb.append(value).append(" = (");

			sb.append("(");
			if (type.isPrimitive()) {
				sb.append(PrimitiveUtils.getWrapperType(type).getName());
			} else {
				sb.append(getClassName(type));
			}
			sb.append(")");
			
			sb.append(TransformUtils.class.getName()).append(".convert(").append(value).append(" , ").append(NameUtils.getClassName(type)).append(".class))");
			sb.append(PrimitiveUtils.getValueString(type));
			sb.append(";\n");
			
			// The converted local is handed to the setter; this line and the typed declaration sit
			// inside the null check, so a missing key leaves the property unchanged.
			sb.append("__obj.").append(setter.getName()).append("(_" + value+ ");\n");
			
			
			sb.append("}\n");
		}
		sb.append("return __obj;\n");
		sb.append("}");
		if (logger.isDebugEnabled()) {
			logger.debug(clazz.getName() + " \n" + sb.toString());
		}
		return sb.toString();
	}

	private static Converter getConverter(Class<?> clazz) {

		// Custom converters are returned without taking the lock.
		Converter converter = customConverts.get(clazz);
		if (converter != null) {
			return converter;
		}

		// Cache hits also go through the lock, so the check and the generation of one class's
		// converter cannot interleave with another thread's.
		lock.lock();
		try {

			converter = converts.get(clazz);
			if (converter == null) {

				try {
					CtClass ctClass = make(clazz);
					converter = (Converter) ctClass.toClass().newInstance();
				} catch (Exception e) {
					// Errors from building or compiling the generated source, or from defining and
					// instantiating the class, are rethrown unchecked with the original message.
					throw new PeRuntimeException(e.getMessage(), e);
				}
				Converter con = converts.putIfAbsent(clazz, converter);
				if (con != null) {
					converter = con;
				}
			}
		} finally {
			lock.unlock();
		}
		return converter;
	}

}

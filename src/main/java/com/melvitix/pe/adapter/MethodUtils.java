/*
 * Reflection helpers for the adapter. parser turns a configured signature string into a MethodDef.
 * findMethod(Method) builds the chain of the method plus matching interface methods, which
 * MethodDef and findAnnotation search for annotations. Three predicates recognize equals, hashCode
 * and toString by signature.
 */
package com.melvitix.pe.adapter;

import com.melvitix.pe.common.util.ClassUtils;
import com.melvitix.pe.core.PeRuntimeException;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * 方法工具类。
 */
public abstract class MethodUtils {
	private MethodUtils() {
	}

	/**
	 * Example: "query(String id, int n)" looks up query(String,int) and names the parameters "id"
	 * and "n"; "query" alone takes the first public method named query.
	 */
	public static MethodDef parser(Class<?> clazz, String methodSign) {
		Method method = null;

		String methodName = methodSign.trim();
		String[] paramAliasArray = new String[0];

		int pos = methodSign.indexOf('(');// methodName(type param, type param)
		// A '(' at index 0 counts as no parentheses, and the whole string is used as the method
		// name.
		if (pos > 0) {// 有括弧
			int pos2 = methodSign.indexOf(')', pos + 1);
			if (pos2 < 0) {
				throw new PeRuntimeException("format is error: " + methodSign);
			}
			methodName = methodSign.substring(0, pos).trim();
			String paramStr = methodSign.substring(pos + 1, pos2).trim();

			Class<?>[] paramTypeArray = new Class<?>[0];
			if (paramStr.length() > 0) {
				String[] paramTypeStrArray = paramStr.split(",");// int a,int b,int c
				if (paramTypeStrArray.length > 0) {
					paramAliasArray = new String[paramTypeStrArray.length];
					paramTypeArray = new Class<?>[paramTypeStrArray.length];
					for (int i = 0; i < paramTypeStrArray.length; i++) {
						// Each comma-separated part is a type name, optionally followed by one
						// alias; three or more words throw PeRuntimeException, and the type is
						// resolved through ClassUtils with the context class loader.
						String[] typeAndName = paramTypeStrArray[i].trim().split("\\s+");// int a
						paramTypeArray[i] = ClassUtils.getType(typeAndName[0], Thread.currentThread().getContextClassLoader());
						if (typeAndName.length > 2) {
							throw new PeRuntimeException("format is error: " + methodSign);
						} else if (typeAndName.length > 1) {
							paramAliasArray[i] = typeAndName[1];
						}
					}
				}
			}
			// An empty parameter list searches for the no-argument overload.
			method = findMethod(clazz, methodName, paramTypeArray);
		} else {
			method = findMethod(clazz, methodName, null);
		}

		// A method that is not found by either lookup ends here in PeRuntimeException.
		if (method == null) {
			throw new PeRuntimeException("Class " + clazz.getName() + " not found method: " + methodSign);
		}
		MethodDef def = new MethodDef(method);
		def.mergeParamAliases(paramAliasArray);
		return def;
	}

	/**
	 * 查找指定的方法，找到第一个就退出。
	 * 
	 * @param clazz
	 *            目标类
	 * @param name
	 *            方法名称
	 * @param paramTypes
	 *            参数类型数组:可以为null，表示只按方法名称查找
	 */
	private static Method findMethod(Class<?> clazz, String name, Class<?>[] paramTypes) {
		try {
			if (paramTypes != null) {
				// getMethod only sees public methods, inherited ones included;
				// NoSuchMethodException is swallowed below, so the caller gets null.
				return clazz.getMethod(name, paramTypes);
			} else {
				// getMethods returns methods in no particular order, so with overloads it is not
				// fixed which one is returned.
				for (Method method : clazz.getMethods()) {
					if (method.getName().equals(name)) {
						return method;
					}
				}
				return null;
			}
		} catch (SecurityException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		} catch (NoSuchMethodException e) {
		}
		return null;
	}

	/**
	 * 依次查找：本身方法，所在类的接口方法，父类的接口方法。
	 */
	public static List<Method> findMethod(Method method) {
		List<Method> list = new ArrayList<Method>();
		// The method itself comes first, so its own annotations take precedence.
		list.add(method);
		// Only the first interface of the declaring class with a matching public method is added;
		// getMethod also finds methods inherited from superinterfaces.
		for (Class<?> inf : method.getDeclaringClass().getInterfaces()) {
			try {
				Method m = inf.getMethod(method.getName(), method.getParameterTypes());
				list.add(m);
				break;
			} catch (SecurityException e) {
			} catch (NoSuchMethodException e) {
			}
		}
		// Each superclass then adds at most one interface method. Example: for Impl extends Base
		// implements Svc, with Base implements Api, the chain is [Impl.find, Svc.find, Api.find].
		Class<?> parent = method.getDeclaringClass().getSuperclass();
		while (parent != null) {
			for (Class<?> inf : parent.getInterfaces()) {
				try {
					Method m = inf.getMethod(method.getName(), method.getParameterTypes());
					list.add(m);
					break;
				} catch (SecurityException e) {
				} catch (NoSuchMethodException e) {
				}
			}
			parent = parent.getSuperclass();

		}
		return list;
	}

	/**
	 * 查找方法上的注解，如果方法上没有，则查看接口中对应的方法。
	 */
	public static <T extends Annotation> T findAnnotation(Method method, Class<T> annotationClass) {
		// Returns the first annotation found along that chain, or null when there is none.
		List<Method> methodList = MethodUtils.findMethod(method);

		for (Method m : methodList) {
			T anno = m.getAnnotation(annotationClass);
			if (anno != null) {
				return anno;
			}
		}
		return null;
	}

	/**
	 * 是否为equals(Object)方法。
	 */
	public static boolean isEqualsMethod(Method method) {
		if (method == null) {
			return false;
		}
		// Matches by name and parameter types only, whichever class declares the method.
		if (method.getName().equals("equals")) {
			Class<?>[] paramTypes = method.getParameterTypes();
			return paramTypes.length == 1 && paramTypes[0] == Object.class;
		}
		return false;
	}

	/**
	 * 是否为hashCode()方法。
	 */
	public static boolean isHashCodeMethod(Method method) {
		return method != null && method.getName().equals("hashCode") && method.getParameterTypes().length == 0;
	}

	/**
	 * 是否为toString()方法。
	 */
	public static boolean isToStringMethod(Method method) {
		return method != null && method.getName().equals("toString") && method.getParameterTypes().length == 0;
	}
}

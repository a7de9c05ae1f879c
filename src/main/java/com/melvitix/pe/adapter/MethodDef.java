/*
 * Describes one service method for the RPC proxy: its transaction code, its result alias and one
 * alias per parameter. The constructor reads @TrsCode, @Result and @Param from the method and from
 * the interface methods that MethodUtils.findMethod returns. Setters and mergeParamAliases can
 * override these later. Unnamed parameters fall back to "_Arg" plus their index.
 */
package com.melvitix.pe.adapter;

import com.melvitix.pe.adapter.annotations.Param;
import com.melvitix.pe.adapter.annotations.Result;
import com.melvitix.pe.adapter.annotations.TrsCode;
import com.melvitix.pe.common.util.beanmap.NameUtils;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.List;

/**
 * 方法定义
 */
public class MethodDef {
	/** 原始的参数别名 */
	private String[] declaredParamAliases;
	private Method method;
	/** 功能号 */
	private String trsCode;
	/** 返回值别名 */
	private String returnAlias = Constants.DEFAULT_RESULT;

	public MethodDef(Method method) {
		this.method = method;
		// All three lookups walk the same chain of methods, the method itself first.
		this.declaredParamAliases = this.getDeclaredParamAliases(method);
		this.trsCode = findTrsCode(method);
		this.returnAlias = findReturnAlias(method);
	}

	private String findReturnAlias(Method m) {
		Result anno = MethodUtils.findAnnotation(m, Result.class);
		return anno == null ? Constants.DEFAULT_RESULT : anno.value();
	}

	private String findTrsCode(Method m) {
		TrsCode anno = MethodUtils.findAnnotation(m, TrsCode.class);
		// With no annotation the code stays null for the caller to set.
		return anno == null ? null : anno.value();
	}

	public String[] getParamAliases() {
		// Writes the defaults into the stored array itself and returns that array. Later calls and
		// getParamAlias then see "_Arg0", "_Arg1" as if declared, and a caller that edits the
		// result changes this definition.
		String[] names = declaredParamAliases;
		for (int i = 0; i < names.length; i++) {
			if (names[i] == null) {
				names[i] = Constants.DEFAULT_ARG + i;
			}
		}
		return names;
	}

	public String getParamAlias(int index) {
		// Leaves the stored array unchanged; an index outside the parameter count throws
		// ArrayIndexOutOfBoundsException.
		String alias = declaredParamAliases[index];
		if (alias == null) {
			alias = Constants.DEFAULT_ARG + index;
		}
		return alias;
	}

	public Class<?>[] getParamTypes() {
		return this.method.getParameterTypes();
	}

	public Method getMethod() {
		return method;
	}

	public String getTrsCode() {
		return trsCode;
	}

	/** 合并参数别名 */
	public void mergeParamAliases(String... paramAliases) {
		if (paramAliases == null) {
			return;
		}
		// Extra entries on either side are ignored, and null entries keep the declared alias.
		// Example: ["id", null, "x"] on a two-parameter method sets only the first alias.
		final int length = Math.min(paramAliases.length, declaredParamAliases.length);
		for (int i = 0; i < length; i++) {
			if (paramAliases[i] != null) {
				declaredParamAliases[i] = paramAliases[i];
			}
		}
	}

	/** 获得声明的参数别名 */
	private String[] getDeclaredParamAliases(Method method) {
		Class<?>[] paramTypes = method.getParameterTypes();
		String[] paramAliases = new String[paramTypes.length];
		List<Method> methodList = MethodUtils.findMethod(method);
		for (Method m : methodList) {
			Annotation[][] paramAnnotations = m.getParameterAnnotations();
			// The first method in the chain with @Param on a parameter wins; later methods only
			// fill parameters that are still unnamed.
			for (int i = 0; i < paramAnnotations.length; i++) {
				if (paramAliases[i] != null) {
					continue;
				}
				for (int j = 0; j < paramAnnotations[i].length; j++) {
					if (paramAnnotations[i][j].annotationType() == Param.class) {
						paramAliases[i] = ((Param) paramAnnotations[i][j]).value();
						break;
					}
				}
			}
		}
		return paramAliases;
	}

	public void setTrsCode(String trsCode) {
		this.trsCode = trsCode;
	}

	public String getReturnAlias() {
		return returnAlias;
	}

	public void setReturnAlias(String returnAlias) {
		this.returnAlias = returnAlias;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Renders as @Result("alias") returnType DeclaringClass.name(type alias, ...), using
		// getParamAlias so unnamed parameters print with their default names.
		sb.append("@Result(\"").append(getReturnAlias()).append("\") ");
		sb.append(NameUtils.getClassName(this.method.getReturnType()));
		sb.append(" ");
		sb.append(NameUtils.getClassName(this.method.getDeclaringClass())).append(".");
		sb.append(this.method.getName());
		sb.append("(");
		int i = 0;
		for (Class<?> type : this.method.getParameterTypes()) {
			if (i > 0) {
				sb.append(", ");
			}
			sb.append(NameUtils.getClassName(type)).append(" ").append(this.getParamAlias(i));
			i++;
		}
		sb.append(")");
		return sb.toString();
	}
}

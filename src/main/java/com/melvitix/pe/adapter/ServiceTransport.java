/*
 * Publishes existing bean methods as a Transport. Each request map carries a transaction code
 * under the key named by trsCodeName. submit looks that code up in a code-to-method table, builds
 * the arguments from the map, invokes the method reflectively and returns the result as a map.
 * afterPropertiesSet builds the table once, from configured entries, registry-supplied entries and
 * @TrsCode annotations on the referenced beans; it needs the application context already set and
 * must run before any submit. Optional beforeSubmit and afterSubmit hooks rewrite the request and
 * the result map around the call, and every failure inside the call leaves submit as a
 * CommunicationException.
 */
package com.melvitix.pe.adapter;

import com.melvitix.pe.adapter.annotations.TrsCode;
import com.melvitix.pe.common.util.BeanMapUtils;
import com.melvitix.pe.common.util.beanmap.valuetransformer.TransformerRegistry;
import com.melvitix.pe.common.util.beanmap.valuetransformer.ValueTransformer;
import com.melvitix.pe.core.PeException;
import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.pe.service.comm.CommunicationException;
import com.melvitix.pe.service.comm.Transport;
import com.melvitix.pe.transform.Formatter;
import com.melvitix.pe.transform.Parser;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanNameAware;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.util.ReflectionUtils;

/**
 * Service Transport 作为服务适配器，实现将系统中已有的业务处理逻辑使用PE的方式进行对外发布。
 *
 */
public class ServiceTransport implements Transport, ApplicationContextAware, InitializingBean, BeanNameAware {

	private static Log logger = LogFactory.getLog(ServiceTransport.class);

	/**
	 * Name given by the container; it is used only in the warning logged when the mapping ends up
	 * empty.
	 */
	private String thisBeanName;

	/**
	 * 存放 交易码与Bean/Method之间的映射关系
	 */
	private Map<String, Def> mapping = new HashMap<String, Def>();

	/**
	 * 从传入的Map对象中获取交易码的名称
	 */
	private String trsCodeName = "_TrsCode";

	// 用于将ApplicationContext注入到Transport中
	private ApplicationContext applicationContext;

	// 提供外部机会对提交的数据在提交到相应服务之前进行处理
	private Formatter beforeSubmit;

	// 提供外部机会对结果数据在返回给调用端之前进行处理
	private Parser afterSubmit;

	/**
	 * Configured pairs whose key is "beanName" or "beanName:methodSign" and whose value is the
	 * transaction code; afterPropertiesSet appends the entries of every TrsMethodMappingRegistry
	 * bean to this same list.
	 */
	private List<Entry<String, String>> entries;

	public Object submit(Object data) throws CommunicationException {

		// This cast sits outside the try, so a non-Map request escapes as ClassCastException
		// rather than CommunicationException.
		Map<?, ?> ctx = (Map<?, ?>) data;

		try {

			if (beforeSubmit != null) {
				// The formatter gets the request map as both data and context; every later lookup
				// reads the map it returns.
				data = beforeSubmit.format(data, ctx);
				ctx = (Map<?, ?>) data;
			}

			String trsCode = (String) ctx.get(trsCodeName);

			// A missing code, or a code with no mapping, throws IllegalArgumentException, which
			// the catch below wraps in a CommunicationException.
			if (trsCode == null) {
				throw new IllegalArgumentException("TrsCode is null");
			}

			Def def = mapping.get(trsCode);

			if (def == null) {
				throw new IllegalArgumentException("TrsCode " + trsCode
						+ " not mapping to a service");
			}

			// 组织参数
			Class<?>[] paramTypes = def.getMethodDef().getMethod()
					.getParameterTypes();
			Object[] params = new Object[paramTypes.length];

			// A parameter type with a registered ValueTransformer is read from the map under that
			// parameter's alias and converted. Any other type is built by map2Bean from the whole
			// request map, so two such parameters both see every key.
			for (int i = 0; i < paramTypes.length; i++) {
				ValueTransformer<?> tf = TransformerRegistry
						.getValueTransformer(paramTypes[i]);
				if (tf == null) {
					params[i] = BeanMapUtils.map2Bean(ctx, paramTypes[i]);
				} else {
					Object value = ctx.get(def.getMethodDef()
							.getParamAlias(i));

					// A missing value leaves a reference parameter null, but a primitive cannot
					// hold null. For example, an int at index 1 with no value fails with "...
					// param 1 is Primitive:int, not set value!!!".
					if (value != null) {
						params[i] = ((ValueTransformer) tf)
								.convert(value);
					} else {
						if (paramTypes[i].isPrimitive()) {
							Method method = def.getMethodDef().getMethod();
							throw new IllegalArgumentException(method
									.getDeclaringClass().getName()
									+ "."
									+ method.getName()
									+ " param "
									+ i
									+ " is Primitive:"
									+ paramTypes[i].getName()
									+ ", not set value!!!");
						}
					}
				}
			}

			// 执行服务
			Object result = def.getMethodDef().getMethod()
					.invoke(def.getBean(), params);

			Map<?, ?> resultMap = null;

			// A return type with a registered transformer is wrapped in a one-entry map under the
			// return alias, and any other non-null result is flattened by bean2Map. Null,
			// including every void method, whose invoke returns null, gives an empty map.
			if (result != null) {

				if (TransformerRegistry.getValueTransformer(def
						.getMethodDef().getMethod().getReturnType()) != null) {
					Map<Object, Object> m = new HashMap<Object, Object>();
					m.put(def.getMethodDef().getReturnAlias(), result);
					resultMap = m;
				} else {
					// 将服务执行结果返回
					resultMap = BeanMapUtils.bean2Map(result);
				}

			} else {
				resultMap = new HashMap<Object, Object>();
			}

			// map 不一定都是 String, Object 的模式,所有后置处理无需更多的类型限制
			if (afterSubmit != null) {
				// The parse hook gets the request map as context and must return a Map; otherwise
				// the cast throws and is wrapped like any other failure.
				resultMap = (Map<?, ?>) afterSubmit.parse(resultMap, ctx);
			}

			return resultMap;

		} catch (Throwable e) {
			// Unwrapping lets a PeException or PeRuntimeException from the business method keep
			// its message and args. This covers a proxy's UndeclaredThrowableException, a
			// reflective InvocationTargetException, and a proxy wrapper inside that.
			if (e instanceof UndeclaredThrowableException) {
				handleUndeclaredThrowableException((UndeclaredThrowableException) e);
			} else if (e instanceof InvocationTargetException) {

				Throwable t = ((InvocationTargetException) e)
						.getTargetException();

				if (t instanceof UndeclaredThrowableException) {

					handleUndeclaredThrowableException((UndeclaredThrowableException) t);

				} else {

					// TODO 将两种Runtime异常构造的CommunicationException进行统一
					// 作为业务逻辑中抛出的异常，判断业务方法中是否有进行声明
					if (t instanceof PeException) {

						PeException pe = (PeException) t;
						throw new CommunicationException(pe.getMessage(), pe,
								pe.getArgs());

					} else if (t instanceof PeRuntimeException) {
						PeRuntimeException pe = (PeRuntimeException) t;
						throw new CommunicationException(pe.getMessage(), pe,
								pe.getArgs());
					}
				}
			}

			// Any other throwable is wrapped as it stands, including the IllegalArgumentExceptions
			// above and an InvocationTargetException whose target is neither Pe type.
			throw new CommunicationException(e.getMessage(), e);
		}
	}

	/**
	 * 对代理包装抛出的 UndeclaredThrowableException 进行处理
	 */
	private void handleUndeclaredThrowableException(
			UndeclaredThrowableException e) throws CommunicationException {
		Throwable t = e.getUndeclaredThrowable();

		if (t instanceof PeException) {

			PeException pe = (PeException) t;
			throw new CommunicationException(pe.getMessage(), pe, pe.getArgs());

		} else if (t instanceof PeRuntimeException) {

			PeRuntimeException pe = (PeRuntimeException) t;
			throw new CommunicationException(pe.getMessage(), pe, pe.getArgs());
		}

		// For a cause that is neither Pe type, the wrapper's message is kept but the unwrapped
		// throwable becomes the cause.
		throw new CommunicationException(e.getMessage(), t);
	}

	public void setApplicationContext(ApplicationContext applicationContext)
			throws BeansException {
		this.applicationContext = applicationContext;
	}

	/**
	 * 判断方法是否已经进行映射
	 */
	private boolean exists(Method method) {

		// Linear scan over every mapping, so the annotation pass costs one full scan per candidate
		// method.
		for (Entry<String, Def> entry : mapping.entrySet()) {

			Def def = entry.getValue();

			if (isSameMethod(def.getMethodDef().getMethod(), method))
				return true;
		}

		return false;
	}

	/**
	 * Declaring class is not compared. Any mapped method with the same name, return and
	 * parameter types makes this one count as mapped.
	 */
	private boolean isSameMethod(Method m1, Method m2) {

		if (m1 == m2)
			return true;

		if (!m1.getName().equals(m2.getName()))
			return false;

		if (m1.getReturnType() != m2.getReturnType())
			return false;

		Class<?>[] types1 = m1.getParameterTypes();
		Class<?>[] types2 = m2.getParameterTypes();

		// Parameter classes are compared by position, so overloads with the same name and return
		// type but other parameters stay distinct.
		return Arrays.equals(types1, types2);
	}

	/**
	 * 根据配置文件中的定义，完成TrsCode到Bean/Method的映射
	 * 
	 */
	public void afterPropertiesSet() throws Exception {

		if (this.trsCodeName == null) {
			throw new IllegalArgumentException("TrsCodeName is null");
		}

		if (entries == null) {
			entries = new ArrayList<Entry<String, String>>();
		}

		// applicationContext must already be injected here; until this method has run, the mapping
		// is empty and every submit fails.
		Map<String, TrsMethodMappingRegistry> registries = applicationContext
				.getBeansOfType(TrsMethodMappingRegistry.class);

		if (registries != null) {

			for (TrsMethodMappingRegistry registry : registries.values()) {

				List<Entry<String, String>> e = registry.getEntries();
				if (e != null) {
					entries.addAll(e);
				}
			}
		}

		// 被代理的对象
		Map<Object, Class<?>> beansMap = new HashMap<Object, Class<?>>();

		// All configured entries are mapped before any annotation is read. A configured code or
		// signature therefore wins over an annotated method with the same code or signature.
		for (Entry<String, String> en : entries) {

			String methodDef = en.getKey().trim();
			String trsCode = en.getValue().trim();

			// "orderService" splits into one part and "orderService:sign" into two; any parts
			// after the second are ignored.
			String[] strarray = methodDef.split(":");

			// 格式0：value="beanName" value="TrsCode"
			// 格式1：value="beanName:methodDef" value="TrsCode"
			String beanName = strarray[0].trim();

			if (!applicationContext.containsBean(beanName)) {
				throw new IllegalArgumentException("bean " + beanName
						+ " not exists");
			}

			Object bean = applicationContext.getBean(beanName);

			Class<?> clazz = applicationContext.getType(beanName);

			// Every referenced bean is recorded so that its annotations are scanned below. An
			// entry with an empty code and no method sign serves only that purpose.
			if (!beansMap.containsKey(bean)) {
				beansMap.put(bean, clazz);
			}

			// 带方法定义的
			if (strarray.length > 1) {

				String methodSign = strarray[1].trim();

				// A method-sign entry needs a code, and reusing a code in any entry throws with
				// both methods named.
				if (trsCode.isEmpty()) {
					throw new IllegalArgumentException(
							"TrsCode not set for method " + methodSign);
				}

				MethodDef md = MethodUtils.parser(clazz, methodSign);

				md.setTrsCode(trsCode);

				Def def = new Def(bean, md);
				Def old = mapping.put(trsCode, def);

				if (old != null) {
					throw new IllegalArgumentException("TrsCode '" + trsCode
							+ "' is maaping to difference method: 1) "
							+ old.getMethodDef().toString() + " ; 2) "
							+ def.getMethodDef());
				}

				continue;
			}

			if (!trsCode.isEmpty()) {

				// 自动找到对应的方法
				// 此时Bean只有一个方法，不应该为重载方法
				Def def = new Def(bean, firstBusinessMethod(clazz));
				def.getMethodDef().setTrsCode(trsCode);

				Def old = mapping.put(trsCode, def);

				if (old != null) {
					throw new IllegalArgumentException("TrsCode '" + trsCode
							+ "' is maaping to difference method: 1) "
							+ old.getMethodDef().toString() + " ; 2) "
							+ def.getMethodDef());
				}
			}
		}

		// 存在使用注解方式提供的映射关系
		for (Entry<Object, Class<?>> en : beansMap.entrySet()) {

			Class<?> clazz = en.getValue();
			Object bean = en.getKey();

			// For each public method, the methods from MethodUtils.findMethod are checked. One
			// whose signature is already mapped is skipped, and an annotated code that is already
			// mapped is skipped silently rather than rejected.
			for (Method method : clazz.getMethods()) {

				// 获取到继承的所有方法
				for (Method m : MethodUtils.findMethod(method)) {

					if (!exists(m)) {

						TrsCode anno = m.getAnnotation(TrsCode.class);
						if (anno != null) {

							String tc = anno.value();
							if (!mapping.containsKey(tc)) {

								Def def = new Def(bean, m);
								def.getMethodDef().setTrsCode(tc);

								Def old = mapping.put(tc, def);

								if (old != null) {
									throw new IllegalArgumentException(
											"TrsCode '"
													+ tc
													+ "' is maaping to difference method: 1) "
													+ old.getMethodDef()
															.toString()
													+ " ; 2) "
													+ def.getMethodDef());
								}
							}
						}
					}
				}
			}
		}

		// An empty mapping only logs a warning; startup still succeeds.
		if (mapping.isEmpty() && logger.isWarnEnabled()) {
			logger.warn("bean " + this.thisBeanName
					+ " not define the mapping between method and trsCode.");
		}

		if (logger.isDebugEnabled()) {

			for (Entry<String, Def> entry : mapping.entrySet()) {
				// trsCode --> methodDef
				logger.debug(entry.getKey() + " --> "
						+ entry.getValue().getMethodDef());
			}
		}
	}

	/**
	 * 内部实体类
	 * 
	 *
	 */
	private static class Def {

		/**
		 * The target instance that submit passes to invoke, paired with its method definition.
		 */
		private Object bean;

		private MethodDef methodDef;

		public Def(Object bean, Method method) {
			this.bean = bean;
			this.methodDef = new MethodDef(method);
		}

		public Def(Object bean, MethodDef method) {
			this.bean = bean;
			this.methodDef = method;
		}

		public Object getBean() {
			return bean;
		}

		public MethodDef getMethodDef() {
			return methodDef;
		}

		@Override
		public String toString() {
			return "Def [bean=" + bean.getClass() + ", methodDef=" + methodDef
					+ "]";
		}
	}

	/**
	 * 返回第一个不是Object方法（也不是代理类对其的覆盖）的公共方法
	 */
	private static Method firstBusinessMethod(Class<?> clazz) {
		// Returns the first public method not declared by Object; if every method is an Object
		// method, it falls back to the first one, which is then an Object method.
		for (Method m : clazz.getMethods()) {
			if (!ReflectionUtils.isObjectMethod(m))
				return m;
		}
		return clazz.getMethods()[0];
	}

	public void setTrsCodeName(String trsCodeName) {
		this.trsCodeName = trsCodeName;
	}

	public void setBeforeSubmit(Formatter beforeSubmit) {
		this.beforeSubmit = beforeSubmit;
	}

	public void setAfterSubmit(Parser afterSubmit) {
		this.afterSubmit = afterSubmit;
	}

	public void setEntries(List<Entry<String, String>> entries) {
		this.entries = entries;
	}

	/**
	 * 实现BeanName自动注入
	 */
	public void setBeanName(String name) {
		this.thisBeanName = name;
	}
}

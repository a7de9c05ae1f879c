/*
 * Builds a client-side proxy for a configured interface that turns each method call into a
 * transaction run by the core controller. afterPropertiesSet loads the interface and locates the
 * controller, so it must run before getObject; each proxied call then maps its arguments into a
 * data map, wraps it with the caller's Dubbo address in a DubboContext, executes it, and converts
 * the context's data map into the method's return type.
 */
package com.melvitix.pe.dubbo.adapter;

import com.alibaba.dubbo.rpc.RpcContext;
import com.melvitix.pe.common.util.BeanUtils;
import com.melvitix.pe.core.CoreController;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class ServiceFactoryBean<T> implements FactoryBean<T>, InitializingBean, ApplicationContextAware
{
	private ApplicationContext applicationContext;

	public ApplicationContext getApplicationContext()
	{
		return applicationContext;
	}

	/**
	 * Bean name tried first when no controller was injected directly.
	 */
	private String coreControllerName = "coreController";
	private String interfaceName;
	private CoreController coreController;
	private Class<T> type;

	public CoreController getCoreController()
	{
		return coreController;
	}

	public void setCoreController(CoreController coreController)
	{
		this.coreController = coreController;
	}

	public void setCoreControllerName(String coreControllerName)
	{
		this.coreControllerName = coreControllerName;
	}

	@Override
	public T getObject() throws Exception
	{
		// A new proxy is created on every getObject call; isSingleton returning true lets Spring
		// cache the first one.
		Object obj = Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(), new Class<?>[]
		{ type }, new InvocationHandler()
		{
			/**
			 * 本地接口调用被本框架接管后的实现方式
			 */
			@SuppressWarnings({ "static-access", "rawtypes", "unchecked" })
			@Override
			public Object invoke(Object target, Method method, Object[] args) throws Throwable
			{
				// Object methods are answered locally by identity and never reach the controller;
				// any other Object method, such as toString, returns the type name with the
				// identity hash in hex.
				if (method.getDeclaringClass() == Object.class)
				{
					if ("equals".equals(method.getName()))
						return target == args[0];
					if ("hashCode".equals(method.getName()))
						return System.identityHashCode(target);
					return type.getName() + "@" + Integer.toHexString(System.identityHashCode(target));
				}
				String resultKey = null;
				String trsCode = null;

				// 判断是否定义了用于接收响应报文内容的响应对象的属性名称
				Annotation[] annotations = method.getAnnotations();
				for (Annotation annotation : annotations)
				{
					if (annotation instanceof com.melvitix.pe.annotations.Result)
					{
						resultKey = ((com.melvitix.pe.annotations.Result) annotation).value();
					}
					else if (annotation instanceof com.melvitix.pe.annotations.TrsCode)
					{
						// 注解参数获取以及存储
						trsCode = ((com.melvitix.pe.annotations.TrsCode) annotation).value();
					}
				}
				// 若交易码在方法上没定义，则直接使用方法名作为交易码
				if (trsCode == null)
				{
					trsCode = method.getName();
				}

				// 得到定义好的参数及对象属性名称信息
				Annotation[][] paramAnnotations = method.getParameterAnnotations();

				// Arguments are keyed by their @Param value or by position, so find(@Param("id")
				// Long id, String s) gives {id=..., arg1=...}; duplicate names keep the last
				// argument, and order follows the parameters.
				Map<String, Object> data = new LinkedHashMap<String, Object>(args == null ? 0 : args.length);
				if (args != null && args.length > 0)
				{
					for (int i = 0; i < paramAnnotations.length; i++)
					{
						String name = "arg" + i;
						for (int j = 0; j < paramAnnotations[i].length; j++)
						{
							if (paramAnnotations[i][j] instanceof com.melvitix.pe.annotations.Param)
							{
								// 判断输入端属性名称是否定义
								name = ((com.melvitix.pe.annotations.Param) paramAnnotations[i][j]).value();
								break;
							}
						}
						data.put(name, args[i]);
					}
				}

				// 用交易码和参数构建上下文对象
				DubboContext ctx = new DubboContext(trsCode, data);
				RpcContext rpcContext = RpcContext.getContext();
				// RpcContext is bound to the thread, so host and port describe the caller of the
				// Dubbo request handled on this thread.
				DubboClientInfo clientInfo = new DubboClientInfo(rpcContext.getRemoteHost(),rpcContext.getRemotePort());
				ctx.setClientInfo(clientInfo);
				// Runs synchronously; the return value is then derived only from the context's
				// data map.
				coreController.execute(ctx);

				// 对返回对象计算并赋值
				Object result = getResult(method.getReturnType(), resultKey, ctx);

				return result;
			}

			/**
			 * 对返回对象计算并赋值
			 */
			private Object getResult(Class<?> returnType, String resultKey, DubboContext ctx) throws InstantiationException, IllegalAccessException, Exception
			{
				// The whole data map is the source: scalar and collection returns pick one entry
				// by the @Result key, which is null without that annotation, while map and bean
				// returns use all entries.
				Map result = ctx.getDataMap();
				if (returnType == Void.class || returnType == void.class)
					return null;
				if (returnType.isPrimitive() || returnType == String.class || returnType == BigDecimal.class)
				{
					return result.get(resultKey);
				}
				if (Collection.class.isAssignableFrom(returnType))
				{
					Object list = result.get(resultKey);
					if (list == null)
						return null;
					// A stored collection already of the declared type is returned as is;
					// otherwise an interface such as List becomes a new ArrayList, a concrete
					// class is built with its no-argument constructor, and it is filled with the
					// stored elements.
					if (returnType.isAssignableFrom(list.getClass()))
					{
						return list;
					}
					if (returnType.isInterface())
					{
						returnType = ArrayList.class;
					}
					Collection collection = (Collection) returnType.newInstance();
					for (Iterator it = ((Collection) list).iterator(); it.hasNext();)
					{
						collection.add(it.next());
					}
					return collection;
				}
				if (Map.class.isAssignableFrom(returnType))
				{
					// An interface type receives the live data map itself; a concrete map class
					// gets a fresh copy of all entries.
					if (returnType.isInterface())
					{
						return result;
					}
					Map map = (Map) returnType.newInstance();
					map.putAll(result);
					return map;
				}
				return BeanUtils.toBean(result, returnType);
			}
		});
		return (T) obj;
	}

	@Override
	public Class<T> getObjectType()
	{
		return type;
	}

	@Override
	public boolean isSingleton()
	{
		return true;
	}

	public void setInterface(String interfaceName)
	{
		this.interfaceName = interfaceName;
	}

	@Override
	public void afterPropertiesSet() throws Exception
	{
		if (interfaceName == null)
		{
			throw new IllegalArgumentException("interface name is null");
		}

		// With a Spring context the interface is loaded through its class loader and the
		// controller is resolved: an injected one wins, then the named bean, which must implement
		// CoreController, then the single bean of that type; zero or several candidates fail.
		if (applicationContext != null)
		{
			type = (Class<T>) Class.forName(interfaceName, true, applicationContext.getClassLoader());
			if (coreController == null)
			{
				if (applicationContext.containsBean(coreControllerName))
				{
					Object obj = applicationContext.getBean(coreControllerName);
					if (!(obj instanceof CoreController))
					{
						throw new IllegalArgumentException("bean " + coreControllerName + " not implemented interface "
								+ CoreController.class.getName());
					}
					coreController = (CoreController) obj;
				}
				else
				{
					Map objects = applicationContext.getBeansOfType(CoreController.class);
					if (objects == null || objects.isEmpty())
					{
						throw new IllegalArgumentException("CoreController not exists");
					}
					if (objects.size() > 1)
					{
						throw new IllegalArgumentException("CoreController must be one,but has " + objects.keySet()
								+ ",pls specify coreController in <srv:impl coreController=\"\"/>");
					}
					coreController = (CoreController) objects.values().iterator().next();
				}
			}
		}
		else
		{
			// Without a Spring context the controller must already have been injected through
			// setCoreController.
			type = (Class<T>) Class.forName(interfaceName, true, Thread.currentThread().getContextClassLoader());
		}

		if (coreController == null)
		{
			throw new IllegalArgumentException("CoreController not set");
		}
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException
	{
		this.applicationContext = applicationContext;
	}
}

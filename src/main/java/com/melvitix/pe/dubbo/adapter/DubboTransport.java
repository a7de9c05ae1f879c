/*
 * Dispatches a transaction, given as a map, to a Spring bean method chosen by its transaction
 * code, converting the map into the method's arguments and the return value back into a map.
 * afterPropertiesSet parses the configured definition strings into bean and Method pairs once,
 * after Spring has supplied the application context; submit then only reads that table, so it must
 * not be called before initialization finishes.
 */
package com.melvitix.pe.dubbo.adapter;

import com.melvitix.pe.common.util.BeanUtils;
import com.melvitix.pe.service.comm.CommunicationException;
import com.melvitix.pe.service.comm.Transport;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.util.ReflectionUtils;

public class DubboTransport implements Transport,ApplicationContextAware, InitializingBean
{
	/**
	 * Transaction code to resolved bean and method, filled only by afterPropertiesSet.
	 */
	private Map<String, Def> mapping = new HashMap<String, Def>();
	/**
	 * Raw configuration whose keys are method definitions and values are transaction codes, so two
	 * definitions may claim the same code and the one iterated later wins.
	 */
	private Map<String, String> map;
	private String trsCodeName;
	private ApplicationContext applicationContext;
	private static Log logger = LogFactory.getLog(DubboTransport.class);

	@Override
	public Object submit(Object data) throws CommunicationException
	{
		Map<?, ?> ctx = (Map<?, ?>) data;
		String trsCode = (String) ctx.get(trsCodeName);
		if (trsCode == null)
		{
			throw new IllegalArgumentException("TrsCode is null");
		}
		Def def = mapping.get(trsCode);
		if (def == null)
		{
			throw new IllegalArgumentException("TrsCode " + trsCode + " not mapping to a dubbo service");
		}
		Class<?> paramTypes[] = def.getMethod().getParameterTypes();
		Object[] params = new Object[paramTypes.length];
		for (int i = 0; i < paramTypes.length; i++)
		{
			// Every parameter is built from the whole context map, so parameters of the same type
			// are filled from the same entries.
			params[i] = BeanUtils.map2Bean(ctx, paramTypes[i]);
		}
		try
		{
			Object result = def.getMethod().invoke(def.getBean(), params);
			// A null result becomes an empty map so callers always get a map back.
			return result == null ? new HashMap<Object,Object>() : BeanUtils.bean2Map(result);
		}
		catch (Exception e)
		{
			// Only invocation and result conversion failures are wrapped; missing codes and
			// argument conversion errors propagate unwrapped.
			throw new CommunicationException(e.getMessage(), e);
		}
	}

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException
	{
		this.applicationContext = applicationContext;
	}

	@Override
	public void afterPropertiesSet() throws Exception
	{
		if (trsCodeName == null)
		{
			throw new IllegalArgumentException("TrsCodeName is null");
		}
		if (map == null)
		{
			throw new IllegalArgumentException("Mapping is null");
		}
		for (Map.Entry<String, String> en : map.entrySet())
		{
			String methodDef = en.getKey().trim();
			String trsCode = en.getValue().trim();
			// Definitions take the forms "bean", "bean:method" or
			// "bean:method(java.lang.String,java.lang.Long)"; splitting on ':' puts the bean name
			// first.
			String[] strarray = methodDef.split(":");
			String beanName = strarray[0].trim();
			if (!applicationContext.containsBean(beanName))
			{
				throw new IllegalArgumentException("bean " + beanName + " not exists");
			}
			Object bean = applicationContext.getBean(beanName);
			Class<?> clazz = applicationContext.getType(beanName);
			Method method = null;
			if (strarray.length > 1)
			{
				// check if has args
				String methodName = strarray[1].trim();
				int start = methodName.indexOf("(");
				int end = methodName.indexOf(")");
				if (start < 0 || end < 0)
				{
					// has no args
					Method[] methods = bean.getClass().getMethods();
					// Without a parameter list the first public method with that name is bound, so
					// among overloads reflection order decides.
					for (Method md : methods)
					{
						if (md.getName().equals(methodName))
						{
							method = md;
							break;
						}
					}
					if (method == null)
					{
						throw new IllegalArgumentException("class " + clazz.getName() + " not exists method " + methodName);
					}
				}
				else
				{
					// For "query(java.lang.String, java.lang.Long)" this gives name "query" and
					// two trimmed class names, loaded below without initialising the classes.
					String name = methodName.substring(0, start).trim();
					String paramStr = methodName.substring(start + 1, end).trim();
					// empty parentheses declare a method without parameters
					String[] params = paramStr.length() == 0 ? new String[0] : paramStr.split(",");
					Class<?>[] paramTypes = new Class<?>[params.length];
					for (int i = 0; i < params.length; i++)
					{
						String param = params[i].trim();
						try
						{
							paramTypes[i] = Class.forName(param, false, applicationContext.getClassLoader());
						}
						catch (ClassNotFoundException e)
						{
							throw new RuntimeException(e);
						}
					}
					// Throws NoSuchMethodException, failing startup, when no public method matches
					// the exact parameter types.
					method = bean.getClass().getMethod(name, paramTypes);
				}
			}
			else
			{
				// 只使用第一个方法
				for (Method md : clazz.getMethods())
				{
					// With only a bean name, the first public method not declared by Object is
					// bound; reflection order decides among several.
					if (!ReflectionUtils.isObjectMethod(md))
					{
						method = md;
						break;
					}
				}
				if (method == null)
				{
					throw new IllegalArgumentException("class " + clazz.getName() + " has no method to bind");
				}

				if (logger.isDebugEnabled())
				{
					StringBuilder sb = new StringBuilder("TrsCode ").append(trsCode).append(" -> ").append(clazz.getName()).append(":")
							.append(method.getName()).append("(");
					Class<?>[] paramTypes = method.getParameterTypes();
					for (int i = 0; i < paramTypes.length; i++)
					{
						if (i > 0)
						{
							sb.append(",");
						}
						sb.append(paramTypes[i].getName());
					}
					sb.append(")");
					logger.debug(sb.toString());
				}
			}

			mapping.put(trsCode, new Def(bean, method));
		}
	}

	public void setTrsCodeMapping(Map<String, String> map)
	{
		this.map = map;
	}

	private static class Def
	{
		private Object bean;
		private Method method;

		public Def(Object bean, Method method)
		{
			this.bean = bean;
			this.method = method;
		}

		public Object getBean()
		{
			return bean;
		}

		public Method getMethod()
		{
			return method;
		}
	}

	public void setTrsCodeName(String trsCodeName)
	{
		this.trsCodeName = trsCodeName;
	}

}

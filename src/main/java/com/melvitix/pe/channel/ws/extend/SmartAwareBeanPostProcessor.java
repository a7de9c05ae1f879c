/*
 * Bean post-processor that injects configured objects into beans implementing given interfaces.
 * setInterfaces takes pairs of interface class name and object. For each pair, it records the
 * first public single-argument void setter whose name starts with "set" and whose parameter type
 * accepts the object. Before each bean is initialised, every recorded interface the bean
 * implements has its setter invoked with the paired object.
 */
package com.melvitix.pe.channel.ws.extend;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;

public class SmartAwareBeanPostProcessor implements BeanPostProcessor{
	private Map<Class<?>,Object> interfaceMap=new HashMap<Class<?>,Object>();
	private Map<Class<?>,String> methodNameMap=new HashMap<Class<?>,String>();
	private Map<Class<?>,Class<?>> paramTypeMap=new HashMap<Class<?>,Class<?>>();
	public SmartAwareBeanPostProcessor(){
		
	}
	
	
	public void setInterfaces(Map interfaces) throws Exception {
		Iterator it=interfaces.entrySet().iterator();
		while(it.hasNext()){
			Map.Entry entry=(Map.Entry) it.next();
			String interfaceClassName=(String)entry.getKey();
			Object obj=entry.getValue();
			// An unknown class name makes Class.forName throw, and that exception leaves
			// setInterfaces.
			Class<?> clazz=Class.forName(interfaceClassName);
			Method[] methods=clazz.getMethods();
			// getMethods returns methods in no fixed order, so when several setters accept the
			// object, which one is chosen is not fixed.
			for(Method method:methods){
				if(method.getName().startsWith("set")&&method.getParameterTypes()!=null&&
						method.getParameterTypes().length==1&&method.getReturnType()==void.class){
					Class<?> paramClazz=method.getParameterTypes()[0];
					// If no setter accepts the object, the interface is not recorded and beans
					// implementing it get nothing.
					if(paramClazz.isInstance(obj)){
						interfaceMap.put(clazz, obj);
						methodNameMap.put(clazz, method.getName());
						paramTypeMap.put(clazz, paramClazz);
						break;
					}
				}
			}
			
		}		
	}

	public Object postProcessAfterInitialization(Object bean, String beanName)
			throws BeansException {
		// Beans pass through unchanged after initialisation; all injection happens in the
		// before-initialisation step.
		return bean;
	}

	public Object postProcessBeforeInitialization(Object bean, String beanName)
			throws BeansException {
		// A bean implementing several recorded interfaces receives every matching object, one
		// setter call per interface.
		for(Map.Entry<Class<?>, String> entry:this.methodNameMap.entrySet()){
			Class<?> clazz=entry.getKey();
			String methodName=entry.getValue();
			Object obj=this.interfaceMap.get(clazz);
			Class<?> paramType=this.paramTypeMap.get(clazz);
			if(clazz.isInstance(bean)){
				Method method;
				try {
					// Any lookup or invocation failure is wrapped in SmartAwareBeansException,
					// which stops creation of that bean.
					method = clazz.getMethod(methodName, paramType);
					method.invoke(bean, obj);
				} catch (Exception e) {
					throw new SmartAwareBeansException(e.getMessage(),e);
				} 
				
			}
		}
		return bean;
	}
	
	public static class SmartAwareBeansException extends BeansException {
		private static final long serialVersionUID = -1424350733313174144L;
		public SmartAwareBeansException(String msg, Throwable cause) {
			super(msg,cause);
		}
	}

}

/*
 * Spring factory bean that builds a proxy for an RPC service interface and routes its calls
 * through an RpcHandler. afterPropertiesSet loads the interface by name and builds a
 * DefaultRpcHandler from the injected collaborators when no handler was set. It then maps each
 * interface method to a MethodDef that carries its transaction code. getObject passes the type,
 * handler and that map to the ProxyProvider, so afterPropertiesSet must run first. Explicit
 * entries are mapped before the bean-wide trsCode and the @TrsCode annotations are considered, and
 * two entries for one method fail.
 */
package com.melvitix.pe.adapter;

import com.melvitix.pe.adapter.annotations.TrsCode;
import com.melvitix.pe.adapter.proxy.ProxyProvider;
import com.melvitix.pe.adapter.proxy.ProxyProviderFactory;
import com.melvitix.pe.adapter.rpchandler.DefaultRpcHandler;
import com.melvitix.pe.core.CoreController;
import com.melvitix.pe.transform.Formatter;
import com.melvitix.pe.transform.Parser;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * PE服务工厂类
 */
public class DefaultServiceFactoryBean<T> implements FactoryBean<T>, InitializingBean, ApplicationContextAware {
	private static final Log logger = LogFactory.getLog(DefaultServiceFactoryBean.class);
	private ApplicationContext applicationContext;
	/**
	 * The provider comes from ProxyProviderFactory unless setProxyProvider replaces it.
	 */
	private ProxyProvider<T> proxyProvider = ProxyProviderFactory.getInstance();
	/**
	 * 服务接口名称
	 */
	private String interfaceName;
	/** 核心处理器名称 */
	private String coreControllerName = "coreController";
	/** 核心控制器 */
	private CoreController coreController;
	/** 交易码 */
	private String trsCode;
	/**
	 * 事务ID解释器
	 */
	private TransactionIdResolver transactionIdResolver;
	/**
	 * RPC服务接口
	 */
	private Class<T> type;
	/**
	 * key: method<br>
	 * value: 方法定义
	 */
	private Map<Method, MethodDef> methodTrsCodeMap;
	private Parser beforeExecute;
	private Formatter afterExecute;
	private RpcHandler rpcHandler;
	/**
	 * Pairs of method signature and transaction code; they are parsed before the interface scan,
	 * so they win over it.
	 */
	private List<Map.Entry<String, String>> entries;

	public ApplicationContext getApplicationContext() {
		return applicationContext;
	}

	public void setCoreController(CoreController coreController) {
		this.coreController = coreController;
	}

	public void setCoreControllerName(String coreControllerName) {
		this.coreControllerName = coreControllerName;
	}

	public T getObject() throws Exception {
		return proxyProvider.createProxy(this.getObjectType(), rpcHandler, methodTrsCodeMap);
	}

	public Class<T> getObjectType() {
		return type;
	}

	public boolean isSingleton() {
		return true;
	}

	public void setInterface(String interfaceName) {
		this.interfaceName = interfaceName;
	}

	public void afterPropertiesSet() throws Exception {
		if (interfaceName == null) {
			throw new IllegalArgumentException("interface name is null");
		}
		// Loads and initializes the interface with the context's class loader, or with the
		// thread's loader when no context was set; a missing class throws ClassNotFoundException.
		type = (Class<T>) Class.forName(interfaceName, true, getClassLoader());
		initRpcHandler();
		initMethodTrsCodeMap();
	}

	private void initRpcHandler() throws Exception {
		// A handler given through setRpcHandler or setRpcHanlder is used as is, and the
		// controller, parser, formatter and resolver fields then go unused here.
		if (rpcHandler == null) {
			DefaultRpcHandler defaultRpcHanlder = new DefaultRpcHandler();
			defaultRpcHanlder.setCoreController(coreController);
			defaultRpcHanlder.setCoreControllerName(coreControllerName);
			defaultRpcHanlder.setBeforeExecute(beforeExecute);
			defaultRpcHanlder.setAfterExecute(afterExecute);
			defaultRpcHanlder.setTransactionIdResolver(transactionIdResolver);
			defaultRpcHanlder.setApplicationContext(this.getApplicationContext());
			// Runs the handler's own initialization here, because this handler was created outside
			// the Spring container.
			defaultRpcHanlder.afterPropertiesSet();
			rpcHandler=defaultRpcHanlder;
			if(logger.isInfoEnabled()){
				logger.info("RpcHandler is not specified,use the default: DefaultRpcHandler.");
			}
		}
	}

	private MethodDef findMethodDef(Method method) {
		return methodTrsCodeMap.get(method);
	}

	private void initMethodTrsCodeMap() {
		methodTrsCodeMap = new LinkedHashMap<Method, MethodDef>();

		if (entries != null) {
			// 把设置的交易映射加入
			this.parse(entries);
		}
		for (Method method : this.getObjectType().getMethods()) {
			if (method.getDeclaringClass() == Object.class) {// 跳过Object方法
				continue;
			}
			// With a bean-wide trsCode, every public method not declared by Object is mapped, even
			// without annotations; a method already mapped by an entry keeps its own code.
			if (trsCode != null) {
				if (findMethodDef(method) == null) {
					MethodDef def = new MethodDef(method);
					def.setTrsCode(trsCode);
					addMethodDef(def);
				}
			} else {
				// Without a bean-wide code, only methods annotated on themselves or on the
				// interface type are mapped, and the code is whatever the MethodDef constructor
				// finds.
				TrsCode anno = method.getAnnotation(TrsCode.class);// 优先使用方法上的注解
				if (anno == null) {
					anno = this.getObjectType().getAnnotation(TrsCode.class);// 如果方法上没有，使用接口上的注解
				}
				if (anno != null && findMethodDef(method) == null) {
					MethodDef def = new MethodDef(method);
					addMethodDef(def);
				}
			}
		}

		if (logger.isDebugEnabled()) {
			for (Map.Entry<Method, MethodDef> en : methodTrsCodeMap.entrySet()) {
				logger.debug(en.getValue().getTrsCode() + " --> " + en.getValue());
			}
		}
	}

	private void parse(List<Map.Entry<String, String>> trsCodeMapping) {
		if (trsCodeMapping == null) {
			return;
		}
		for (Map.Entry<String, String> en : trsCodeMapping) {
			// Keys and values are trimmed, so a null key or value throws NullPointerException.
			String m = en.getKey().trim();
			String t = en.getValue().trim();
			parse(m, t);
		}
	}

	private void parse(String m, String t) {
		String tc = t;
		// An empty value falls back to the bean-wide trsCode, which may be null. Example:
		// ("query(String id)", "") with trsCode "T100" maps query to "T100".
		if (tc == null || tc.isEmpty()) {
			tc = trsCode;
		}
		MethodDef def = MethodUtils.parser(getObjectType(), m);
		def.setTrsCode(tc);
		addMethodDef(def);
	}

	/**
	 * Because the scan checks findMethodDef first, this only triggers when two entries resolve to
	 * the same Method, and it throws IllegalArgumentException naming both codes.
	 */
	private void addMethodDef(MethodDef def) {
		if (methodTrsCodeMap.containsKey(def.getMethod())) {
			MethodDef oldDef = methodTrsCodeMap.get(def.getMethod());
			throw new IllegalArgumentException(
					"TrsCode '" + def.getTrsCode() + "' and '" + oldDef.getTrsCode() + "' are mapping to the same method: " + def.toString());
		}
		methodTrsCodeMap.put(def.getMethod(), def);
	}

	private ClassLoader getClassLoader() {
		// Used when the bean is created without an ApplicationContext.
		if (this.getApplicationContext() == null) {
			return Thread.currentThread().getContextClassLoader();
		}
		return this.getApplicationContext().getClassLoader();
	}

	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.applicationContext = applicationContext;
	}

	public void setTrsCode(String trsCode) {
		this.trsCode = trsCode;
	}

	public void setTransactionIdResolver(TransactionIdResolver transactionIdResolver) {
		this.transactionIdResolver = transactionIdResolver;
	}

	public void setProxyProvider(ProxyProvider<T> proxyProvider) {
		this.proxyProvider = proxyProvider;
	}

	public void setBeforeExecute(Parser beforeExecute) {
		this.beforeExecute = beforeExecute;
	}

	public void setAfterExecute(Formatter afterExecute) {
		this.afterExecute = afterExecute;
	}

	public void setEntries(List<Map.Entry<String, String>> entries) {
		this.entries = entries;
	}

	public void setRpcHanlder(RpcHandler rpcHanlder) {
		this.rpcHandler = rpcHanlder;
	}

	public void setRpcHandler(RpcHandler rpcHandler) {
		this.rpcHandler = rpcHandler;
	}
}

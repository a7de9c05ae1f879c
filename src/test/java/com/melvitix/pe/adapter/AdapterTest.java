package com.melvitix.pe.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melvitix.pe.adapter.annotations.Param;
import com.melvitix.pe.adapter.annotations.Result;
import com.melvitix.pe.adapter.annotations.TrsCode;
import com.melvitix.pe.adapter.sample.Calculator;
import com.melvitix.pe.dubbo.adapter.sample.DubboCalculator;
import com.melvitix.pe.service.comm.CommunicationException;
import com.melvitix.pe.service.comm.Transport;
import com.melvitix.pe.transform.Formatter;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.context.support.GenericApplicationContext;

/**
 * The adapters as mode "adapter" of config/pe-configs.xml wires them with the engine: interfaces
 * as transactions (srv:bridge, Dubbo's ServiceFactoryBean served on 127.0.0.1:28801) and a bean as
 * a Transport by trade code (srv:transport, DubboTransport).
 */
public class AdapterTest {

	private static ClassPathXmlApplicationContext app;

	@BeforeClass
	public static void start() {
		app = new ClassPathXmlApplicationContext(new String[] { "config/core/core.xml",
				"config/core/transactions.xml", "config/adapter/adapter.xml", "config/adapter/dubbo.xml" });
	}

	@AfterClass
	public static void stop() {
		app.close();
	}

	@Test
	public void bridgeRunsTheMappedTransactionWithEachProxyProvider() {
		for (String id : new String[] { "calculator", "jdkCalculator", "cglibCalculator" }) {
			Calculator calc = (Calculator) app.getBean(id);
			assertEquals(id, 360, calc.calc("bob", 12, 30, "*"));
			assertEquals(id, "bob: 12 - 30 = -18", calc.describe("bob", 12, 30, "-"));
		}
		try {
			((Calculator) app.getBean("calculator")).divide(1, 2);
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getCause().getMessage(), e.getCause().getMessage().endsWith("divide not mapping to a transaction code."));
		}
	}

	@Test
	public void serviceTransportCallsTheBeanMethodOfTheTradeCode() throws Exception {
		Transport transport = (Transport) app.getBean("calcTransport");
		assertEquals(42, submit(transport, "_TrsCode", "calc").get("result"));
		assertEquals("bob: 12 + 30 = 42", submit(transport, "_TrsCode", "describe").get("message"));
		assertEquals(0, submit(transport, "_TrsCode", "divide").get("_Result"));
		try {
			submit(transport, "_TrsCode", "modulo");
			fail();
		} catch (CommunicationException e) {
			assertEquals("TrsCode modulo not mapping to a service", e.getMessage());
		}
	}

	@Test
	public void dubboServesTheInterfaceAsTransactions() throws Exception {
		DubboCalculator remote = (DubboCalculator) app.getBean("dubboCalculator");
		assertEquals("bob: 12 * 30 = 360", remote.calc("bob", 12, 30, "*"));
		assertEquals(-18, remote.compute("bob", 12, 30, "-"));
		try {
			remote.divide(1, 2);
			fail();
		} catch (RuntimeException e) {
			assertEquals("pe.core.transaction_not_found", e.getCause().getMessage());
		}
		Map<?, ?> result = submit((Transport) app.getBean("dubboTransport"), "TrsCode", "evaluate");
		assertEquals("bob: 12 + 30 = 42", result.get("message"));
	}

	/** Two annotated methods of the same return and parameter types, under different trade codes. */
	public static class Greeter {
		@TrsCode("hello")
		@Result("message")
		public String hello(@Param("name") String name) {
			return "hello " + name;
		}

		@TrsCode("bye")
		@Result("message")
		public String bye(@Param("name") String name) {
			return "bye " + name;
		}
	}

	@Test
	public void serviceTransportMapsEachAnnotatedMethodOfTheSameSignature() throws Exception {
		GenericApplicationContext context = new GenericApplicationContext();
		context.registerBeanDefinition("greeter", new RootBeanDefinition(Greeter.class));
		context.refresh();
		try {
			ServiceTransport transport = new ServiceTransport();
			transport.setApplicationContext(context);
			transport.setEntries(Collections.<Entry<String, String>> singletonList(new SimpleEntry<String, String>("greeter", "")));
			transport.afterPropertiesSet();
			assertEquals("hello bob", submit(transport, "_TrsCode", "hello").get("message"));
			assertEquals("bye bob", submit(transport, "_TrsCode", "bye").get("message"));
			// the map a beforeSubmit formatter returns is the request that is served
			transport.setBeforeSubmit(new Formatter() {
				public Object format(Object source, Map context) {
					Map<String, Object> request = new HashMap<String, Object>();
					request.put("_TrsCode", "bye");
					request.put("name", "carol");
					return request;
				}
			});
			assertEquals("bye carol", submit(transport, "_TrsCode", "hello").get("message"));
		} finally {
			context.close();
		}
	}

	/** A bean with one business method, published as a JDK proxy as srv:bridge or Dubbo make them. */
	public interface Greeting {
		@Result("message")
		String greet(@Param("name") String name);
	}

	@Test
	public void serviceTransportBindsABeanEntryToTheOneBusinessMethodOfAProxiedBean() throws Exception {
		Object greeting = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Greeting.class },
				new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						if (method.getName().equals("greet"))
							return "hi " + args[0];
						if (method.getName().equals("equals"))
							return Boolean.valueOf(proxy == args[0]);
						return method.getName().equals("hashCode") ? (Object) Integer.valueOf(System.identityHashCode(proxy)) : "greeting";
					}
				});
		GenericApplicationContext context = new GenericApplicationContext();
		context.getBeanFactory().registerSingleton("greeting", greeting);
		context.refresh();
		try {
			ServiceTransport transport = new ServiceTransport();
			transport.setApplicationContext(context);
			transport.setEntries(Collections.<Entry<String, String>> singletonList(new SimpleEntry<String, String>("greeting", "greet")));
			transport.afterPropertiesSet();
			assertEquals("hi bob", submit(transport, "_TrsCode", "greet").get("message"));
		} finally {
			context.close();
		}
	}

	@Test
	public void dubboServiceBeanAnswersObjectMethodsWithoutATransaction() {
		Object service = app.getBean("dubboCalculatorService");
		Set<Object> services = new HashSet<Object>();
		services.add(service);
		assertTrue(services.contains(service));
		assertTrue(service.toString(), service.toString().startsWith(DubboCalculator.class.getName() + "@"));
	}

	private static Map<?, ?> submit(Transport transport, String codeKey, String code) throws Exception {
		Map<String, Object> data = new HashMap<String, Object>();
		data.put(codeKey, code);
		data.put("name", "bob");
		data.put("a", "12");
		data.put("b", "30");
		data.put("op", "+");
		return (Map<?, ?>) transport.submit(data);
	}
}

package com.melvitix.pe.channel.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melvitix.pe.channel.ws.databinding.stax.mapper.MessageMapper;
import com.melvitix.pe.channel.ws.extend.DefaultExtendServiceManager;
import com.melvitix.pe.channel.ws.extend.databinding.sdo.ExtendSdoMarshaller;
import com.melvitix.pe.dynamic.channel.ws.DynamicServiceManager;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.GenericXmlApplicationContext;
import org.springframework.ws.soap.SoapVersion;

/**
 * A Spring XML with the tags of the ws namespace (ws-namespace.xml): the beans they make, and the
 * StAX message mappers a manager builds when SDO is off.
 */
public class WsNamespaceTest {

	private static final String CALC = "http://example.org/pe/calc";

	private static GenericXmlApplicationContext context;
	private static DynamicServiceManager manager;

	@BeforeClass
	public static void load() {
		context = new GenericXmlApplicationContext("classpath:com/melvitix/pe/channel/ws/ws-namespace.xml");
		manager = context.getBean(DynamicServiceManager.class);
	}

	@AfterClass
	public static void close() {
		context.close();
	}

	@Test
	public void tagsYieldTheServiceBeans() {
		QName request = new QName(CALC, "CalcRequest");
		QName echo = new QName("http://example.org/pe/echo", "EchoRequest");
		assertEquals("calc", manager.getServiceId(request));
		assertEquals("http://127.0.0.1:28482/calc", manager.getLocation(request));
		assertEquals("echo", manager.getServiceId(echo));
		assertEquals(SoapVersion.SOAP_12, manager.getSoapVersion(echo));
		assertEquals(new QName(CALC, "requestId"), manager.getSoapInputHeader(request));
		// every element of its services runs the one transaction of the dsm tag
		assertEquals("ping", manager.toIdentity(request));
		assertEquals("ping", manager.toIdentity(echo));
		assertNull(manager.toIdentity(new QName(CALC, "Other")));
		assertTrue(context.getBean("marshaller", ExtendSdoMarshaller.class).isServerSide());
		DefaultExtendServiceManager empty = context.getBean("emptyManager", DefaultExtendServiceManager.class);
		assertNull(empty.getServiceId(request));
	}

	@Test
	public void withoutSdoTheManagerMapsMessagesWithStax() throws Exception {
		MessageMapper mapper = manager.getMessageMapper(new QName(CALC, "CalcRequest"));
		String xml = "<c:CalcRequest xmlns:c=\"" + CALC + "\"><c:name>bob</c:name><c:a> 12 </c:a><c:b>30</c:b>"
				+ "<c:unknown><c:x/></c:unknown></c:CalcRequest>";
		Object[] params = mapper.readParams(XMLInputFactory.newInstance().createXMLStreamReader(new StringReader(xml)));
		Map<String, Object> expected = new HashMap<String, Object>();
		expected.put("name", "bob");
		expected.put("a", Integer.valueOf(12));
		expected.put("b", Integer.valueOf(30));
		assertEquals(expected, params[0]);

		Map<String, Object> value = new HashMap<String, Object>(expected);
		value.put("op", "*");
		StringWriter out = new StringWriter();
		XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(out);
		mapper.writeParams(mapper.valueToParams(value), writer);
		writer.flush();
		String written = out.toString().replaceAll("<(/?)\\w+:", "<$1");
		assertTrue(written, written.startsWith("<CalcRequest xmlns"));
		assertTrue(written, written.endsWith("><name>bob</name><a>12</a><b>30</b><op>*</op></CalcRequest>"));
	}
}

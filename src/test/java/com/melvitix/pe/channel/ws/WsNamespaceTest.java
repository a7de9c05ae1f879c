package com.melvitix.pe.channel.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melvitix.pe.channel.ws.databinding.stax.mapper.MapperFactory;
import com.melvitix.pe.channel.ws.databinding.stax.mapper.MessageMapper;
import com.melvitix.pe.channel.ws.databinding.stax.mapper.SimpleMapping;
import com.melvitix.pe.channel.ws.databinding.stax.mapper.TypeMapper;
import com.melvitix.pe.channel.ws.extend.DefaultExtendServiceManager;
import com.melvitix.pe.channel.ws.extend.databinding.sdo.ExtendSdoMarshaller;
import com.melvitix.pe.dynamic.channel.ws.DynamicServiceManager;

import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.wsdl.Definition;
import javax.wsdl.Message;
import javax.wsdl.Part;
import javax.wsdl.factory.WSDLFactory;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.apache.ws.commons.schema.XmlSchemaCollection;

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
	private static final String SHOP = "http://example.org/pe/shop";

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

	/**
	 * The mapper the manager builds for a message of the given element parts, over a schema of the
	 * given declarations in the SHOP namespace.
	 */
	private static MessageMapper shopMapper(SimpleMapping mapping, String declarations, String... parts) throws Exception {
		XmlSchemaCollection schemas = new XmlSchemaCollection();
		schemas.read(new StringReader("<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" xmlns:s=\"" + SHOP
				+ "\" targetNamespace=\"" + SHOP + "\" elementFormDefault=\"qualified\">" + declarations + "</xs:schema>"), null);
		Definition wsdl = WSDLFactory.newInstance().newDefinition();
		Message message = wsdl.createMessage();
		message.setQName(new QName(SHOP, "Request"));
		for (String name : parts) {
			Part part = wsdl.createPart();
			part.setName(name);
			part.setElementName(new QName(SHOP, name));
			message.addPart(part);
		}
		return new MapperFactory(mapping, schemas, null).createMessageMapper(message);
	}

	/**
	 * The value written by the mapper, without prefixes and namespace declarations.
	 */
	private static String write(TypeMapper mapper, Object value) throws Exception {
		StringWriter out = new StringWriter();
		XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(out);
		mapper.write(value, writer);
		writer.flush();
		return out.toString().replaceAll("<(/?)\\w+:", "<$1").replaceAll(" xmlns(:\\w+)?=\"[^\"]*\"", "");
	}

	private static final String PRICE = "<xs:complexType name=\"Price\"><xs:simpleContent><xs:extension base=\"xs:decimal\">"
			+ "<xs:attribute name=\"currency\" type=\"xs:string\"/></xs:extension></xs:simpleContent></xs:complexType>";

	@Test
	@SuppressWarnings("unchecked")
	public void aTypeThatContainsItselfMapsItsNestedChildren() throws Exception {
		SimpleMapping mapping = new SimpleMapping();
		Map<String, String> aliases = new HashMap<String, String>();
		// a list of complex elements needs a property name of its own, on each path it is met
		aliases.put("node/child", "children");
		aliases.put("node/child/child", "children");
		mapping.setAliases(aliases);
		MessageMapper mapper = shopMapper(mapping, "<xs:complexType name=\"Node\"><xs:sequence>"
				+ "<xs:element name=\"name\" type=\"xs:string\"/>"
				+ "<xs:element name=\"child\" type=\"s:Node\" minOccurs=\"0\" maxOccurs=\"unbounded\"/>"
				+ "</xs:sequence></xs:complexType><xs:element name=\"node\" type=\"s:Node\"/>", "node");
		String xml = "<node xmlns=\"" + SHOP + "\"><name>root</name><child><name>a</name></child>"
				+ "<child><name>b</name></child></node>";
		Object[] params = mapper.readParams(XMLInputFactory.newInstance().createXMLStreamReader(new StringReader(xml)));
		Map<?, ?> root = (Map<?, ?>) params[0];
		assertEquals("root", root.get("name"));
		List<?> children = (List<?>) root.get("children");
		assertEquals(2, children.size());
		assertEquals("b", ((Map<?, ?>) children.get(1)).get("name"));

		Map<String, Object> grandchild = new HashMap<String, Object>();
		grandchild.put("name", "c");
		((Map<String, Object>) children.get(0)).put("children", Arrays.asList(grandchild));
		String written = write(mapper.getTypeMapper(), mapper.valueToParams(root)[0]);
		assertEquals("<node><name>root</name><child><name>a</name><child><name>c</name></child></child>"
				+ "<child><name>b</name></child></node>", written);
		// a child of the element's own name is read as a child, not as the element's end
		xml = written.replace("<node>", "<node xmlns=\"" + SHOP + "\">");
		params = mapper.readParams(XMLInputFactory.newInstance().createXMLStreamReader(new StringReader(xml)));
		assertEquals(root, params[0]);
	}

	@Test
	public void aWrappedMessageLeavesOutASimpleContentExtension() throws Exception {
		MessageMapper mapper = shopMapper(new SimpleMapping(), PRICE + "<xs:element name=\"Order\"><xs:complexType><xs:sequence>"
				+ "<xs:element name=\"item\" type=\"xs:string\"/><xs:element name=\"price\" type=\"s:Price\"/>"
				+ "</xs:sequence></xs:complexType></xs:element>", "Order");
		String xml = "<Order xmlns=\"" + SHOP + "\"><item>pen</item><price currency=\"EUR\">2.50</price></Order>";
		Object[] params = mapper.readParams(XMLInputFactory.newInstance().createXMLStreamReader(new StringReader(xml)));
		assertEquals(Collections.singletonMap("item", "pen"), params[0]);
	}

	@Test
	public void anUnwrappedSimpleContentExtensionMapsItsTextAndAttributes() throws Exception {
		MessageMapper mapper = shopMapper(new SimpleMapping(), PRICE + "<xs:element name=\"item\" type=\"xs:string\"/>"
				+ "<xs:element name=\"price\" type=\"s:Price\"/>", "item", "price");
		String xml = "<body xmlns=\"" + SHOP + "\"><item>pen</item><price currency=\"EUR\"> 12.5 </price></body>";
		XMLStreamReader reader = XMLInputFactory.newInstance().createXMLStreamReader(new StringReader(xml));
		// the parts are read one after another, from the first part's start tag
		reader.nextTag();
		reader.nextTag();
		Object[] params = mapper.readParams(reader);
		assertEquals("pen", params[0]);
		Map<String, Object> price = new HashMap<String, Object>();
		price.put("currency", "EUR");
		price.put("value", new BigDecimal("12.5"));
		assertEquals(price, params[1]);
		assertEquals("<price currency=\"EUR\">12.5</price>", write(mapper.getTypeMappers().get("price"), params[1]));
	}
}

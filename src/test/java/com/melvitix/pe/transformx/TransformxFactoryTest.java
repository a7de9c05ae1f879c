package com.melvitix.pe.transformx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.Transformer;
import com.melvitix.pe.transform.json.JsonBoolean;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * The transformx factory as the web channel's resolvers and views call it, on the shipped
 * definitions of config/transform/x/.
 */
public class TransformxFactoryTest {

	private static ClassPathXmlApplicationContext ctx;
	private static TransformerFactory factory;

	@BeforeClass
	public static void start() {
		ctx = new ClassPathXmlApplicationContext("config/transform/transformx.xml");
		factory = (TransformerFactory) ctx.getBean("transformxFactory");
	}

	@AfterClass
	public static void stop() {
		ctx.close();
	}

	private static Map parse(Transformer t, byte[] data, Map context) throws TransformException {
		return (Map) t.parse(new ByteArrayInputStream(data), context);
	}

	@Test
	public void jsonRequestParsesAndFormatsBack() throws Exception {
		Map meta = new HashMap();
		meta.put("_TransactionId_", "calc");
		// "inbound" includes the definition named by the transaction id
		Map data = parse(factory.getTransformer("inbound"),
			"{\"name\":\"al \\\"x\\\"\",\"a\":12,\"b\":30}".getBytes("UTF-8"), meta);
		Map expected = new LinkedHashMap();
		expected.put("name", "al \"x\"");
		expected.put("a", Integer.valueOf(12));
		expected.put("b", Integer.valueOf(30));
		expected.put("op", "+");
		assertEquals(expected, data);

		Transformer calc = factory.getTransformer("calc");
		byte[] json = (byte[]) calc.format(data, null);
		assertEquals("{\"name\":\"al \\\"x\\\"\",\"a\":12,\"b\":30,\"op\":\"+\"}", new String(json, "UTF-8"));
		assertEquals(expected, parse(calc, json, null));
		// a reply with a list of objects
		Map account = new LinkedHashMap();
		account.put("ACNO", "6222000100");
		account.put("NAME", "alice current");
		account.put("BALANCE", new BigDecimal("1500.25"));
		Map reply = new LinkedHashMap();
		reply.put("List", Collections.singletonList(account));
		Transformer accountList = factory.getTransformer("accountList");
		json = (byte[]) accountList.format(reply, null);
		assertEquals("{\"accounts\":[{\"acNo\":\"6222000100\",\"name\":\"alice current\",\"balance\":1500.25}]}",
			new String(json, "UTF-8"));
		assertEquals(reply, parse(accountList, json, null));
		try {
			parse(calc, "{\"a\":".getBytes(), null);
			fail();
		} catch (TransformException e) {
			// Jackson's error, wrapped by JsonObject
		}
		// a Bool field given the String "true"
		assertEquals("true", new String((byte[]) new JsonBoolean().format("true", null), "UTF-8"));
	}

	@Test
	public void xmlRequestParsesAndFormatsBack() throws Exception {
		Transformer packet = factory.getTransformer("xmlPacketParser");
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><request><head><trsId>calc</trsId></head>"
			+ "<body><name>al</name><a>1</a><b>2</b><op>*</op></body></request>";
		Map data = parse(packet, xml.getBytes("UTF-8"), null);
		Map expected = new HashMap();
		expected.put("trsId", "calc");
		expected.put("name", "al");
		expected.put("a", "1");
		expected.put("b", "2");
		expected.put("op", "*");
		assertEquals(expected, data);
		byte[] formatted = (byte[]) packet.format(data, null);
		assertEquals(expected, parse(packet, formatted, null));
		try {
			parse(packet, "<request><head><trsId>calc</trsId></head>".getBytes(), null);
			fail();
		} catch (TransformException e) {
			assertTrue(e.getMessage().indexOf("parse error") > 0);
		}
	}

	@Test
	public void definitionOutsideTheSchemaIsRejected() throws Exception {
		TransformerFactory f = new TransformerFactory();
		f.setPath("/invalid-transform/x/");
		f.afterPropertiesSet();
		try {
			f.getTransformer("unknownTag");
			fail();
		} catch (PeRuntimeException e) {
			assertTrue(e.getCause().getMessage(), e.getCause().getMessage().indexOf("NoSuchField") > 0);
		}
	}
}

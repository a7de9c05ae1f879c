package com.melvitix.pe.transform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.pe.transform.sop.Element;
import com.melvitix.pe.transform.sop.SOPFactory;
import com.melvitix.pe.transform.stream.Segment;
import com.melvitix.pe.transform.stream.field.StringTransformer;
import com.melvitix.pe.util.config.xml.XmlElementFactory;

import java.io.ByteArrayInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Each message format through the factory beans of config/transform/transform.xml, on the
 * shipped message definitions: format, parse back to the same data, and a malformed message.
 */
public class TransformFormatsTest {

	private static ClassPathXmlApplicationContext context;
	private static TransformerFactoryInterface factory;

	@BeforeClass
	public static void setUp() throws Exception {
		// The jobs lie behind the licence checks of XmlElementFactory (night block while
		// loadResult is false) and StringTransformer (night zeros while the licence is not
		// valid): the test begins behind them by setting their static state from test code only.
		XmlElementFactory.loadResult = true;
		setStatic(StringTransformer.class, "licenseChecked", Boolean.TRUE);
		setStatic(StringTransformer.class, "licenseValid", Boolean.TRUE);
		context = new ClassPathXmlApplicationContext("config/transform/transform.xml");
		factory = (TransformerFactoryInterface) context.getBean("transformerFactory");
	}

	@AfterClass
	public static void tearDown() {
		context.close();
	}

	private static void setStatic(Class type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	private static Object parse(TransformerFactoryInterface f, String id, byte[] bytes) throws Exception {
		return f.getTransformer(id).parse(new ByteArrayInputStream(bytes), null);
	}

	private static Map map(Object[] pairs) {
		Map m = new HashMap();
		for (int i = 0; i < pairs.length; i += 2) {
			m.put(pairs[i], pairs[i + 1]);
		}
		return m;
	}

	@Test
	public void fixedLengthStreamPacketsBothWays() throws Exception {
		Map request = map(new Object[] { "transactionId", "calc", "name", "bob", "a", "12", "b", new Integer(30) });
		byte[] bytes = (byte[]) factory.getTransformer("ParseInboundPacket").format(request, request);
		assertEquals("000018calc            03bob000012000030+", new String(bytes, "ISO-8859-1"));
		Map parsed = (Map) parse(factory, "ParseInboundPacket", bytes);
		assertEquals("bob", parsed.get("name"));
		assertEquals("12", parsed.get("a").toString());
		assertEquals("30", parsed.get("b").toString());
		assertEquals("+", parsed.get("op"));

		Map reply = map(new Object[] { "transactionId", "calc", "result", new Integer(-42), "message", "bob: 12 + 30 = -42" });
		bytes = (byte[]) factory.getTransformer("FormatInboundPacket").format(reply, reply);
		parsed = (Map) parse(factory, "ParseResponsePacket", bytes);
		assertEquals("0", parsed.get("ReturnCode"));
		assertEquals("-42", parsed.get("result").toString());
		assertEquals("bob: 12 + 30 = -42", parsed.get("message"));

		Map error = map(new Object[] { "MessageCode", "validation.x", "ErrorMessage", "bad input" });
		bytes = (byte[]) factory.getTransformer("FormatErrorInboundPacket").format(error, error);
		parsed = (Map) parse(factory, "ParseResponsePacket", bytes);
		assertEquals("E", parsed.get("ReturnCode"));
		assertEquals("validation.x", parsed.get("MessageCode"));
		assertEquals("bad input", parsed.get("ErrorMessage"));

		try {
			parse(factory, "ParseInboundPacket", "000018calc            03bob0000x2000030+".getBytes("ISO-8859-1"));
			fail("a non-numeric amount field parsed");
		} catch (TransformException expected) {
		}
	}

	@Test
	public void hostPacketWithSeveralBodiesAndEncodedFields() throws Exception {
		Map data = map(new Object[] { "TranCode", "TRF1", "TranDate", java.sql.Date.valueOf("2026-12-17"),
				"fromAcno", "0000006001", "toAcno", "0000006002", "amount", new java.math.BigDecimal("250.75"), "memo", "rent" });
		byte[] bytes = (byte[]) factory.getTransformer("host/transfer").format(new HashMap(data), null);
		assertEquals("TRF1004900370012", new String(bytes, 0, 16, "ISO-8859-1"));
		// fromAcno as packed BCD digits, then the 7-byte packed amount with its sign nibble
		assertEquals(0x60, bytes[27] & 0xff);
		assertEquals(0x5f, bytes[40] & 0xff);
		Map parsed = (Map) parse(factory, "host/transfer", bytes);
		assertEquals(49, ((Number) parsed.get("BodyLength")).intValue());
		assertEquals("250.75", parsed.get("amount").toString());
		assertEquals("00000000", parsed.get("MAC"));
		for (String key : new String[] { "TranCode", "fromAcno", "toAcno", "memo" }) {
			assertEquals(data.get(key), parsed.get(key));
		}
		assertEquals(data.get("TranDate").toString(), parsed.get("TranDate").toString());

		bytes[1] = 'X'; // a transaction code without a body definition
		try {
			parse(factory, "host/transfer", bytes);
			fail("an unknown body was parsed");
		} catch (PeRuntimeException expected) {
			assertEquals("can't find :/config/transform/host/TXF1.xml", expected.getMessage());
		}
	}

	/**
	 * A stream that hands out at most one byte per read call, as a socket may.
	 */
	private static InputStream oneByteAtATime(byte[] bytes) {
		return new FilterInputStream(new ByteArrayInputStream(bytes)) {
			public int read(byte[] b, int off, int len) throws IOException {
				return super.read(b, off, Math.min(len, 1));
			}
		};
	}

	@Test
	public void packetsParseFromAStreamThatHandsOutOneByteAtATime() throws Exception {
		Map request = map(new Object[] { "transactionId", "calc", "name", "bob", "a", "12", "b", new Integer(30) });
		byte[] bytes = (byte[]) factory.getTransformer("ParseInboundPacket").format(request, request);
		Map parsed = (Map) factory.getTransformer("ParseInboundPacket").parse(oneByteAtATime(bytes), null);
		assertEquals("calc", parsed.get("transactionId"));
		assertEquals("bob", parsed.get("name"));
		assertEquals("30", parsed.get("b").toString());
		assertEquals("+", parsed.get("op"));

		Map transfer = map(new Object[] { "TranCode", "TRF1", "TranDate", java.sql.Date.valueOf("2026-12-17"),
				"fromAcno", "0000006001", "toAcno", "0000006002", "amount", new java.math.BigDecimal("250.75"), "memo", "rent" });
		bytes = (byte[]) factory.getTransformer("host/transfer").format(new HashMap(transfer), null);
		parsed = (Map) factory.getTransformer("host/transfer").parse(oneByteAtATime(bytes), null);
		assertEquals("0000006001", parsed.get("fromAcno"));
		assertEquals("250.75", parsed.get("amount").toString());
		assertEquals("00000000", parsed.get("MAC"));

		Map purchase = map(new Object[] { "pan", "6222020200001234", "processingCode", "000000", "amount",
				"123.45", "stan", "42", "terminalId", "T0000001", "additionalData", "calc" });
		bytes = (byte[]) factory.getTransformer("iso/purchase").format(new HashMap(purchase), null);
		parsed = (Map) factory.getTransformer("iso/purchase").parse(oneByteAtATime(bytes), null);
		assertEquals(BitMapOf(new int[] { 2, 3, 4, 11, 41, 48 }), parsed.get("BITMAP"));
		assertEquals("6222020200001234", parsed.get("pan"));
		assertEquals("123.45", parsed.get("amount"));
		assertEquals("calc", parsed.get("additionalData"));
	}

	@Test
	public void variableAndDelimitedFields() throws Exception {
		List rows = new ArrayList();
		rows.add(map(new Object[] { "ACNO", "6001", "NAME", "alice current", "BALANCE", "1500.00" }));
		rows.add(map(new Object[] { "ACNO", "6002", "NAME", "alice saving", "BALANCE", "20.5" }));
		Map data = map(new Object[] { "cifNo", "C001", "List", rows });
		byte[] bytes = (byte[]) factory.getTransformer("var/accountList").format(data, data);
		assertEquals("05cifNo04C0010026001|alice current|1500.00;6002|alice saving|20.50;", new String(bytes, "ISO-8859-1"));
		((Map) rows.get(1)).put("BALANCE", "20.50");
		assertEquals(data, parse(factory, "var/accountList", bytes));

		try {
			parse(factory, "var/accountList", "05cifNo04C0010x26001|a|1.00;".getBytes("ISO-8859-1"));
			fail("a non-numeric record count parsed");
		} catch (TransformException expected) {
		}
	}

	@Test
	public void signedBcdFieldWithAnEvenDigitCountKeepsItsSignNibble() throws Exception {
		Map data = map(new Object[] { "amount", "1234", "memo", "ok" });
		byte[] bytes = (byte[]) factory.getTransformer("var/signedBcd").format(data, new HashMap());
		assertTrue(Arrays.equals(new byte[] { 4, 0x01, 0x23, 0x4f, '0', '2', 'o', 'k' }, bytes));
		assertEquals(data, parse(factory, "var/signedBcd", bytes));
	}

	@Test
	public void iso8583WithBitmapSegmentAndInclude() throws Exception {
		Map data = map(new Object[] { "pan", "6222020200001234", "processingCode", "000000", "amount",
				"123.45", "stan", "42", "terminalId", "T0000001", "additionalData", "calc" });
		byte[] bytes = (byte[]) factory.getTransformer("iso/purchase").format(new HashMap(data), null);
		Map parsed = (Map) parse(factory, "iso/purchase", bytes);
		assertEquals(BitMapOf(new int[] { 2, 3, 4, 11, 41, 48 }), parsed.get("BITMAP"));
		assertEquals("000000012345", new String(bytes, 32, 12, "ISO-8859-1"));
		assertEquals("42", parsed.get("stan").toString());
		parsed.remove("BITMAP");
		parsed.put("stan", "42");
		assertEquals(data, parsed);

		bytes[0] |= 0x08; // announce field 5, which the message does not define
		try {
			parse(factory, "iso/purchase", bytes);
			fail("an undefined field was accepted");
		} catch (TransformException expected) {
			assertEquals("cannot_find_define_for_bit5", expected.getMessageKey());
		}
	}

	@Test
	public void doubleAmountRoundsHalfUpAtItsDecimals() throws Exception {
		// 1.005 as a double lies just below 1.005; the amount field must still round it to 1.01
		Map data = map(new Object[] { "pan", "6222020200001234", "processingCode", "000000", "amount",
				new Double(1.005), "stan", "42", "terminalId", "T0000001", "additionalData", "calc" });
		byte[] bytes = (byte[]) factory.getTransformer("iso/purchase").format(data, null);
		assertEquals("000000000101", new String(bytes, 32, 12, "ISO-8859-1"));
	}

	private static BitSet BitMapOf(int[] fields) {
		BitSet set = new BitSet();
		for (int i = 0; i < fields.length; i++) {
			set.set(fields[i] - 1);
		}
		return set;
	}

	@Test
	public void sopPacketsThroughSopFactory() throws Exception {
		TransformerFactoryInterface sop = (TransformerFactoryInterface) context.getBean("sopFactory");
		Map request = map(new Object[] { "_HostTransactionCode", "1001", "name", "bob", "a", "12", "b", "30" });
		byte[] bytes = (byte[]) sop.getTransformer("request").format(request, request);
		Map parsed = (Map) sop.getTransformer("request").parse(new ByteArrayInputStream(bytes), request);
		assertEquals("1001", parsed.get("FDJIAOYM"));
		assertEquals(new Integer(bytes.length), parsed.get("SYSLENGTH"));
		assertEquals("bob", parsed.get("name"));
		assertEquals("30", parsed.get("b"));
		assertEquals("+", parsed.get("op"));

		Map reply = map(new Object[] { "_HostTransactionCode", "1001", "TPU_RETCODE", "AAAAAAA", "result", "42", "message", "bob: 12 + 30 = 42" });
		bytes = (byte[]) sop.getTransformer("response").format(reply, reply);
		parsed = (Map) sop.getTransformer("response").parse(new ByteArrayInputStream(bytes), reply);
		assertEquals("42", parsed.get("result"));
		assertEquals("bob: 12 + 30 = 42", parsed.get("message"));

		Map error = map(new Object[] { "TPU_RETCODE", "ERR0001", "MessageCode", "E000001", "ErrorMessage", "no such account" });
		bytes = (byte[]) sop.getTransformer("error").format(error, error);
		parsed = (Map) sop.getTransformer("response").parse(new ByteArrayInputStream(bytes), reply);
		assertEquals("E000001", parsed.get("MessageCode"));
		assertEquals("no such account", parsed.get("ErrorMessage"));

		request.put("SYSTERM", "TERMINAL-ID-TOO-LONG");
		try {
			sop.getTransformer("request").format(request, request);
			fail("a value longer than its fixed head field (8 bytes) was written");
		} catch (TransformException expected) {
		}
	}

	@Test
	public void sopPrinterObjectWritesThePositionsOfItsNestedForm() throws Exception {
		Element printer = (Element) ((SOPFactory) context.getBean("sopFactory")).loadSOPObject("PRT001");
		List items = new ArrayList();
		items.add(map(new Object[] { "item", "pen" }));
		Map data = map(new Object[] { "ITEMS", items });
		byte[] bytes = (byte[]) printer.format(data, data);
		// the object's name, then the form's name, rows and columns, and each field's x, y and mode
		assertTrue(Arrays.equals(new byte[] { 6, 'P', 'R', 'T', '0', '0', '1', 5, 'I', 'T', 'E', 'M', 'S', 1, 1, 5, 7, 1, 3,
				'p', 'e', 'n' }, bytes));
		assertEquals(data, printer.parse(new ByteArrayInputStream(bytes, 7, bytes.length - 7), data));
	}

	@Test
	public void xmlOutOfStreamElementsAndBackThroughXmlStreamParser() throws Exception {
		List rows = new ArrayList();
		rows.add(map(new Object[] { "ACNO", "6001", "NAME", "alice & co", "BALANCE", "1500.00" }));
		rows.add(map(new Object[] { "ACNO", "6002", "NAME", "alice saving", "BALANCE", "20.50" }));
		Map data = map(new Object[] { "cifNo", "C001", "asOf", java.sql.Date.valueOf("2026-12-17"), "channel", "tcp", "List", rows });
		byte[] bytes = (byte[]) factory.getTransformer("xml/accountList").format(data, data);
		String xml = new String(bytes, "UTF-8");
		assertTrue(xml, xml.indexOf("<param name=\"channel\" >tcp</param>") > 0);
		assertTrue(xml, xml.indexOf("<NAME>alice &amp; co</NAME>") > 0);
		assertEquals(data, parse(factory, "xml/accountListIn", bytes));

		try {
			parse(factory, "xml/accountListIn", "<accountList><cifNo>C001</accountList>".getBytes("UTF-8"));
			fail("malformed XML parsed");
		} catch (PeRuntimeException expected) {
			assertTrue(expected.getMessage().startsWith("Element create error."));
		}
	}

	@Test
	public void autoPairXmlWritesNoClosingPairTagsForAKeyNamedMappingChild() throws Exception {
		// memo has its own child in the mapping, which writes its own pair; amount falls back to default
		Map data = map(new Object[] { "memo", "rent", "amount", "250.75" });
		byte[] bytes = (byte[]) factory.getTransformer("xml/pairs").format(data, data);
		assertEquals("<pairs><entry>\r\n<key>memo</key>\r\n<value>rent</value>\r\n</entry>\r\n"
				+ "<entry>\r\n<key>amount</key>\r\n<value>250.75</value>\r\n</entry>\r\n</pairs>",
				new String(bytes, "UTF-8"));
	}

	@Test
	public void xmlElementWhoseAttributeFailsToSetStillHoldsItsChildren() throws Exception {
		// size="two" does not convert to the int size of the List's Vector
		String xml = "<accountList><cifNo>C001</cifNo><List size=\"two\"><row><ACNO>6001</ACNO></row></List></accountList>";
		List rows = new ArrayList();
		rows.add(map(new Object[] { "ACNO", "6001" }));
		assertEquals(map(new Object[] { "cifNo", "C001", "List", rows }), parse(factory, "xml/countedListIn", xml.getBytes("UTF-8")));
	}

	@Test
	public void xmlTransformerFactoryServesRegisteredAndMissingIds() throws Exception {
		XmlTransformerFactory xf = new XmlTransformerFactory();
		xf.setPath("/config/transform/");
		Map parsers = new HashMap();
		Segment head = new Segment();
		parsers.put("head", head);
		xf.setParsers(parsers);
		assertTrue(xf.getTransformer("head") == head);
		assertTrue(xf.getTransformer("req/calc") instanceof Segment);
		try {
			xf.getTransformer("req/none");
			fail("a missing definition was served");
		} catch (PeRuntimeException expected) {
			assertEquals("can't find :/config/transform/req/none.xml", expected.getMessage());
		}
	}
}

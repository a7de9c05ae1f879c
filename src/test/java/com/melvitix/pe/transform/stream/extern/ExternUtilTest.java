package com.melvitix.pe.transform.stream.extern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melvitix.pe.util.config.xml.XmlElementFactory;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Object externalisation as the JSP save tags and the automaton call it: ExternUtil over the
 * shipped extern/externAliasutf8.xml.
 */
public class ExternUtilTest {

	@BeforeClass
	public static void licence() {
		// Behind the licence check of XmlElementFactory: the test sets its static load result so
		// that the night-time block does not depend on the hour the test runs at.
		XmlElementFactory.loadResult = true;
	}

	@Test
	public void objectGraphFormatsAndParsesBack() throws Exception {
		String shared = "\u4e2d\u6587 text";
		List list = new ArrayList();
		list.add(shared);
		list.add(shared);
		list.add(null);
		Map inner = new HashMap();
		inner.put("amount", new BigDecimal("12.50"));
		inner.put("count", Long.valueOf(3));
		Map data = new LinkedHashMap();
		data.put("name", shared);
		data.put("age", Integer.valueOf(42));
		data.put("when", new Date(1000000000000L));
		data.put("ok", Boolean.TRUE);
		data.put("list", list);
		data.put("inner", inner);

		String text = ExternUtil.format(data);
		assertTrue(text.charAt(0) == 'N' || text.charAt(0) == 'Z');
		Object back = ExternUtil.parse(text);
		assertEquals(data, back);
		assertTrue(back instanceof LinkedHashMap);
		assertEquals(data, ExternUtil.deExtern(ExternUtil.extern(data)));

		// a changed byte fails the digest check: the code logs and gives null
		char[] c = text.toCharArray();
		c[c.length / 2] = c[c.length / 2] == 'A' ? 'B' : 'A';
		assertNull(ExternUtil.parse(new String(c)));
	}

	@Test
	public void characterFormatsAndParsesBack() throws Exception {
		Map data = new LinkedHashMap();
		data.put("initial", Character.valueOf('x'));
		data.put("name", "after");
		assertEquals(data, ExternUtil.parse(ExternUtil.format(data)));
	}
}

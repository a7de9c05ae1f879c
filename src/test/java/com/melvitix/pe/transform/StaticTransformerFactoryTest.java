package com.melvitix.pe.transform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.melvitix.pe.core.PeRuntimeException;
import com.melvitix.pe.transform.stream.field.StringTransformer;
import com.melvitix.pe.util.config.xml.XmlElementFactory;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * The static factory (configured by /transform.properties) as ListMergeElementResolver calls it.
 */
public class StaticTransformerFactoryTest {

	private static void setStatic(Class type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	@Test
	public void definitionByNameFormatsAndParsesBack() throws Exception {
		// The job lies behind the licence checks of XmlElementFactory (night block while
		// loadResult is false) and StringTransformer (night zeros while the licence is not
		// valid): the test begins behind them by setting their static state from test code only.
		XmlElementFactory.loadResult = true;
		setStatic(StringTransformer.class, "licenseChecked", Boolean.TRUE);
		setStatic(StringTransformer.class, "licenseValid", Boolean.TRUE);

		Transformer calc = StaticTransformerFactory.getTransformer("req/calc");
		Map data = new HashMap();
		data.put("name", "alice");
		data.put("a", "12");
		data.put("b", "30");
		data.put("op", "*");
		byte[] bytes = (byte[]) calc.format(data, new HashMap());
		assertEquals("05alice000012000030*", new String(bytes, "ISO-8859-1"));
		Map back = (Map) calc.parse(new ByteArrayInputStream(bytes), new HashMap());
		assertEquals("alice", back.get("name"));
		assertEquals("*", back.get("op"));
		try {
			StaticTransformerFactory.getTransformer("req/noSuchMessage");
			fail();
		} catch (PeRuntimeException e) {
			// "can't find :/config/transform/req/noSuchMessage.xml"
		}
	}
}

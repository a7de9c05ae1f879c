package com.melvitix.pe.transform.object.alias;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.Transformer;
import com.melvitix.pe.transformx.TransformerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Map reshaping by the alias transformers of config/transform/x/accountListAlias.xml, loaded by
 * the transformx factory (the value mapping file is read through its application context).
 */
public class AliasTransformerTest {

	private static Map map(String k1, Object v1, String k2, Object v2, String k3, Object v3) {
		Map m = new HashMap();
		m.put(k1, v1);
		m.put(k2, v2);
		m.put(k3, v3);
		return m;
	}

	@Test
	public void accountListReshapesBothWays() throws Exception {
		ClassPathXmlApplicationContext ctx = new ClassPathXmlApplicationContext("config/transform/transformx.xml");
		try {
			Transformer alias = ((TransformerFactory) ctx.getBean("transformxFactory")).getTransformer("accountListAlias");
			List list = new ArrayList();
			list.add(map("ACNO", "6222000100", "NAME", "alice current", "TYPE", "1"));
			Map data = new HashMap();
			data.put("List", list);
			data.put("userName", "alice");

			Map out = (Map) alias.format(data, null);
			Map account = (Map) ((List) out.get("accounts")).get(0);
			assertEquals("6222000100", account.get("acNo"));
			assertEquals("current", account.get("type"));
			assertEquals(Collections.singletonMap("name", "alice"), out.get("user"));

			List wireList = new ArrayList();
			wireList.add(map("acNo", "6222000101", "name", "alice saving", "type", "saving"));
			Map wire = new HashMap();
			wire.put("accounts", wireList);
			wire.put("user", Collections.singletonMap("name", "alice"));
			Map in = (Map) alias.parse(wire, null);
			account = (Map) ((List) in.get("List")).get(0);
			assertEquals("6222000101", account.get("ACNO"));
			assertEquals("alice saving", account.get("NAME"));
			assertEquals("2", account.get("TYPE"));
			assertEquals("alice", in.get("userName"));
			try {
				alias.format("not a map", null);
				fail();
			} catch (TransformException e) {
				// "invalid input data"
			}
		} finally {
			ctx.close();
		}
	}

	@Test
	public void formatLeavesTheCallersNestedMapAsItWas() throws Exception {
		ClassPathXmlApplicationContext ctx = new ClassPathXmlApplicationContext("config/transform/transformx.xml");
		try {
			Transformer alias = ((TransformerFactory) ctx.getBean("transformxFactory")).getTransformer("accountListAlias");
			Map user = new HashMap();
			user.put("id", "7");
			Map data = new HashMap();
			data.put("List", new ArrayList());
			data.put("userName", "alice");
			data.put("user", user);

			Map out = (Map) alias.format(data, null);
			assertEquals("alice", ((Map) out.get("user")).get("name"));
			assertEquals("7", ((Map) out.get("user")).get("id"));
			assertEquals(Collections.singletonMap("id", "7"), user);
		} finally {
			ctx.close();
		}
	}
}

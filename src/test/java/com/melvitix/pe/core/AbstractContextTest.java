package com.melvitix.pe.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class AbstractContextTest {

	@Test
	public void convertsAndKeepsData() {
		ContextImpl ctx = new ContextImpl("trs1");
		ctx.setData("amount", "12");
		ctx.setData("list", new String[] { "1", "2" });
		assertEquals(Integer.valueOf(12), ctx.getInteger("amount"));
		assertEquals(Long.valueOf(1), ctx.getLong("list"));
		assertArrayEquals(new Object[] { Integer.valueOf(1), Integer.valueOf(2) },
				ctx.getObjectArray("list", Integer.class));

		// ContextImpl hands out a copy; the context's own data stays as it was
		ctx.getDataMap().put("other", "x");
		assertNull(ctx.getData("other"));
		ctx.setData("amount", null);
		assertFalse(ctx.getDataMap().containsKey("amount"));
	}

	@Test
	public void dataMapMergesAndFlowEnds() {
		Map data = new HashMap();
		data.put("a", "1");
		ContextImpl ctx = new ContextImpl("trs1");
		ctx.setData("b", "2");
		ctx.setDataMap(data);
		assertEquals("1", ctx.getString("a"));
		assertEquals("2", ctx.getString("b"));

		ctx.beginTrsFlow().setData("k", "v");
		assertEquals("v", ctx.getTrsFlowContext().getData("k"));
		ctx.endTrsFlow();
		assertNull(ctx.getTrsFlowContext());
	}
}

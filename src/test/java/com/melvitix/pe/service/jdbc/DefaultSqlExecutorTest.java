package com.melvitix.pe.service.jdbc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;

/**
 * The result set handlers behind SqlExecutor, including the row ranges QueryRunner hands them.
 */
public class DefaultSqlExecutorTest {

	public static class Row {
		private String name;
		private int n;
		public void setName(String name) { this.name = name; }
		public void setN(int n) { this.n = n; }
	}

	@Test
	public void handlersReadRowsAndRanges() {
		SingleConnectionDataSource ds = new SingleConnectionDataSource("jdbc:h2:mem:h4jdbc", "sa", "", true);
		DefaultSqlExecutor sql = new DefaultSqlExecutor();
		sql.setDataSource(ds);
		try {
			sql.update("CREATE TABLE T (N INT, NAME CHAR(5))", null);
			sql.batch("INSERT INTO T VALUES (?, ?)", new Object[][] { { 1, "a" }, { 2, "b" }, { 3, "c" }, { 4, "d" } });
			String q = "SELECT N, NAME FROM T WHERE N > ? ORDER BY N";
			Object[] zero = { 0 };

			assertEquals(Arrays.asList(new Object[] { "b", "c" }), sql.queryObjectList(q, zero, "NAME", 1, 3));
			assertEquals(4, sql.queryMapList(q, zero).size());
			List rows = sql.queryArrayList(q, zero, 3, 10);
			assertEquals(1, rows.size());
			assertArrayEquals(new Object[] { 4, "d" }, (Object[]) rows.get(0));
			Map first = sql.queryMap(q, zero);
			assertEquals("a", first.get("name"));
			Row bean = (Row) sql.queryBean(q, new Object[] { 2 }, Row.class);
			assertEquals(3, bean.n);
			assertEquals("c", bean.name);
			assertEquals(2, sql.queryBeanList(q, new Object[] { 2 }, Row.class).size());
			assertEquals(1, sql.queryObject(q, zero, "N"));
			assertNull(sql.queryArray(q, new Object[] { 9 }));
		} finally {
			ds.destroy();
		}
	}
}

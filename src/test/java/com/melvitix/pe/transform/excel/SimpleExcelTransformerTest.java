package com.melvitix.pe.transform.excel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.melvitix.pe.transform.TransformException;
import com.melvitix.pe.transform.Transformer;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * The account list exported to .xls and read back by the shipped Excel transformer bean.
 */
public class SimpleExcelTransformerTest {

	private static Map account(String acNo, String name, double balance) {
		Map m = new HashMap();
		m.put("ACNO", acNo);
		m.put("NAME", name);
		m.put("BALANCE", Double.valueOf(balance));
		return m;
	}

	@Test
	public void accountListFormatsAndParsesBack() throws Exception {
		ClassPathXmlApplicationContext ctx = new ClassPathXmlApplicationContext("config/transform/transformx.xml");
		try {
			Transformer excel = (Transformer) ctx.getBean("accountListExcel");
			List list = new ArrayList();
			list.add(account("6222000100", "alice current", 1500.25));
			list.add(account("6222000101", "alice saving", 20));
			Map data = new HashMap();
			data.put("userName", "alice");
			data.put("List", list);
			data.put("_Locale", Locale.CHINA);
			byte[] xls = (byte[]) excel.format(data, null);

			Map parsed = (Map) excel.parse(new ByteArrayInputStream(xls), new HashMap());
			assertEquals("alice", parsed.get("userName"));
			assertEquals(list, parsed.get("List"));
			// without a parse mapping the sheet is read as rows of cell values
			List rows = (List) new SimpleExcelTransformer().parse(new ByteArrayInputStream(xls), new HashMap());
			assertEquals(Arrays.asList(new Object[] { "6222000100", "alice current", Double.valueOf(1500.25) }), rows.get(2));
			try {
				excel.parse(new ByteArrayInputStream("not a workbook".getBytes()), new HashMap());
				fail();
			} catch (TransformException e) {
				assertEquals("parse_excel_error", e.getMessage());
			}
		} finally {
			ctx.close();
		}
	}

	@Test
	public void aLongListWithAFormattedCellExports() throws Exception {
		ClassPathXmlApplicationContext ctx = new ClassPathXmlApplicationContext("config/transform/transformx.xml");
		try {
			SimpleExcelTransformer excel = (SimpleExcelTransformer) ctx.getBean("accountListExcel");
			Map item = new HashMap();
			item.put("BALANCE", "0 2 0 #,##0.00");
			Map mapping = new HashMap();
			mapping.put("List", Arrays.asList(new Object[] { "2 0 1", item }));
			excel.setFormatMapping(mapping);
			List list = new ArrayList();
			for (int i = 0; i < 4100; i++)
				list.add(account("6222" + i, "saving", i));
			Map data = new HashMap();
			data.put("List", list);
			data.put("_Locale", Locale.CHINA);
			byte[] xls = (byte[]) excel.format(data, null);
			List rows = (List) new SimpleExcelTransformer().parse(new ByteArrayInputStream(xls), new HashMap());
			assertEquals(Double.valueOf(4099), ((List) rows.get(4101)).get(2));
		} finally {
			ctx.close();
		}
	}
}

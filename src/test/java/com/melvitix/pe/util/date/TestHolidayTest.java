package com.melvitix.pe.util.date;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;

import org.junit.Test;

/**
 * The TestHoliday demo: month and year steps keep the end of the month.
 */
public class TestHolidayTest {

	@Test
	public void printsDateSteps() throws Exception {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		PrintStream err = System.err;
		System.setErr(new PrintStream(buf, true));
		try {
			TestHoliday.main(new String[0]);
		} finally {
			System.setErr(err);
		}
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
		String expected = f.parse("2000-03-31") + "|" + f.parse("2001-02-28") + "|" + f.parse("2000-03-31") + "|"
				+ f.parse("2002-02-28");
		assertEquals(expected, buf.toString().trim().replaceAll("\\s*\n", "|"));
	}
}

package com.melvitix.pe.util.date;

import java.text.ParseException;

public class TestHoliday {
	/**
	 * 测试
	 *
	 * @param args
	 * @throws ParseException
	 */
	public static void main(String[] args) throws ParseException {
		new Holiday();

		/*
		 * 加 31 天
		 */
		System.err.println(Holiday.addDays(Holiday.toDate("2000-2-29"), 31));

		/*
		 * 加 12 个月
		 */
		System.err.println(Holiday.addMonths(Holiday.toDate("2000-2-29"), 12));

		/*
		 * 加 1 个月
		 */
		System.err.println(Holiday.addMonths(Holiday.toDate("2000-2-29"), 1));
		System.err.println(Holiday.addYears(Holiday.toDate("2001-2-28"), 1));
	}
}

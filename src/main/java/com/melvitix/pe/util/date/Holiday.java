/*
 * Keeps, for each registered year, a set of holiday days indexed by day-of-year, and answers
 * working-day questions from it. A year is registered either from a "{d1,d2}" list of day numbers
 * or from a list of yyyy-MM-dd dates. Both paths store a HolidayPerYear in a map keyed by the year
 * string. isHoliday, nextWorkingDay and prevWorkingDay look up that map with Integer.toString of
 * the calendar year, and throw holiday_undefined for a year not added beforehand, so every year a
 * lookup or walk touches must be registered first. Static helpers parse dates and add days, months
 * or years without consulting holidays.
 */
package com.melvitix.pe.util.date;

import com.melvitix.pe.core.PeRuntimeException;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Working day definition
 */

public class Holiday {

	/**
	 * One registered year: holidays has a set bit for each holiday, indexed by Calendar
	 * DAY_OF_YEAR starting at 1, and clear bits up to maxDays (365 or 366) are working days.
	 */
	class HolidayPerYear {
		int year;
		int maxDays;
		BitSet holidays;
	}

	/**
	 * Maps a year string to its HolidayPerYear; adding the same year again replaces the earlier
	 * entry.
	 */
	private Map holidayMap = new HashMap();

	/** convert string format like: {day1,day2,day3} to bitset */
	private BitSet string2BitSet(String definition, int size) {
		// Accepts only text wrapped in braces; an empty string fails at charAt(0) before this
		// check. Empty pieces are skipped, so "{}" yields no holidays and "{1,7,}" sets bits 1 and
		// 7; a piece containing spaces fails in Integer.parseInt.
		if (definition.charAt(0) != '{' || definition.charAt(definition.length() - 1) != '}') {
			throw new PeRuntimeException("invalid_bitset_string");
		}

		definition = definition.substring(1, definition.length() - 1);
		String[] bits = definition.split(",");

		BitSet bitSet = new BitSet(size);
		for (int i = 0; i < bits.length; i++) {
			if (bits[i].length() > 0) {
				bitSet.set(Integer.parseInt(bits[i]));
			}
		}
		return bitSet;
	}

	/**
	 * add holiday definition for one year.
	 */
	public void addHolidayDefinitionForBitSet(String year, String definition) {
		// Derives the year length from 1 January of that year, e.g. 366 for 2012, and sizes the
		// set one larger because day numbers start at 1.
		Calendar c = Calendar.getInstance();
		int iYear = Integer.parseInt(year);
		c.set(iYear, 0, 1);
		int maxDays = c.getActualMaximum(Calendar.DAY_OF_YEAR);
		BitSet bitSet = string2BitSet(definition, maxDays + 1);

		addHolidayDefinitionForBitSet(year, maxDays, bitSet);
	}

	public void addHolidayDefinitionForBitSet(String year, int maxDays,
			BitSet bitSet) {
		HolidayPerYear holidayPerYear = new HolidayPerYear();
		int iYear = Integer.parseInt(year);
		holidayPerYear.year = iYear;
		holidayPerYear.maxDays = maxDays;
		holidayPerYear.holidays = bitSet;

		holidayMap.put(year, holidayPerYear);
	}

	/**
	 * add holiday definition for one year.
	 * 
	 * @param datesDef comma separated dates, each in format yyyy-MM-dd
	 */
	public void addHolidayDefinitionForDates(String year, String datesDef)
			throws ParseException {
		// Every date must fall in the given year or different_year_defined is thrown. The first
		// date fixes maxDays and creates the set, so an empty datesDef fails in toDate with a
		// ParseException rather than registering an empty year.
		HolidayPerYear holidayPerYear = new HolidayPerYear();
		int iYear = Integer.parseInt(year);

		String[] dates = datesDef.split(",");
		BitSet bitSet = null;
		for (int i = 0; i < dates.length; i++) {
			Calendar calendar = toCalendar(dates[i]);
			if (calendar.get(Calendar.YEAR) != iYear) {
				throw new PeRuntimeException("different_year_defined");
			}

			if (bitSet == null) {
				int maxDay = calendar.getActualMaximum(Calendar.DAY_OF_YEAR);
				bitSet = new BitSet(maxDay);

				holidayPerYear.maxDays = maxDay;
				holidayPerYear.holidays = bitSet;
				holidayPerYear.year = iYear;
			}

			int dayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
			bitSet.set(dayOfYear);
		}

		holidayMap.put(year, holidayPerYear);
	}

	public boolean isHoliday(Date date) {
		Calendar c = Calendar.getInstance();
		c.setLenient(false);
		c.setTime(date);

		int iYear = c.get(Calendar.YEAR);
		int dayOfYear = c.get(Calendar.DAY_OF_YEAR);

		String year = Integer.toString(iYear);
		HolidayPerYear holidayPerYear = (HolidayPerYear) holidayMap.get(year);
		if (holidayPerYear == null) {
			throw new PeRuntimeException("holiday_undefined");
		}

		// True when the date's day-of-year bit is set; for example, 2010-03-30 checks bit 89.
		return holidayPerYear.holidays.get(dayOfYear);
	}

	/**
	 * transform string format like yyyy-MM-dd to calendar
	 */
	public static Calendar toCalendar(String date) throws ParseException {
		Date date2 = toDate(date);
		Calendar c = Calendar.getInstance();
		c.setTime(date2);
		return c;
	}

	/**
	 * transform string format like yyyy-MM-dd to date
	 */
	public static Date toDate(String date) throws ParseException {
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		// Non-lenient parsing rejects impossible dates such as 2010-02-30 with a ParseException.
		df.setLenient(false);
		return df.parse(date);
	}

	/**
	 * get date for 'year-dayofyear' like (2010,89) ==> 2010-3-30
	 */
	public static Date toDate(int year, int dayOfYear) {
		Calendar c = Calendar.getInstance();
		// Non-lenient, so a day number past the year's end makes getTime throw; the hours and
		// minutes come from the current time.
		c.setLenient(false);
		c.set(Calendar.YEAR, year);
		c.set(Calendar.DAY_OF_YEAR, dayOfYear);
		return c.getTime();
	}

	/**
	 * add days to date, days can be negative numbers.
	 * Non-working days are counted as well.
	 */
	public static Date addDays(Date date, int days) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.add(Calendar.DAY_OF_MONTH, days);
		return c.getTime();
	}

	public static Date addMonths(Date date, int months) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		int maxDays = c.getActualMaximum(Calendar.DAY_OF_MONTH);
		int startDay = c.get(Calendar.DAY_OF_MONTH);
		c.add(Calendar.MONTH, months);
		// When the start is the last day of its month, the result snaps to the last day of the
		// target month: 2010-04-30 plus one month gives 2010-05-31, not 2010-05-30.
		if (maxDays == startDay) {
			c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
		}
		return c.getTime();
	}

	public static Date addYears(Date date, int years) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		int maxDays = c.getActualMaximum(Calendar.DAY_OF_MONTH);
		int startDay = c.get(Calendar.DAY_OF_MONTH);
		c.add(Calendar.YEAR, years);
		// Same month-end rule as addMonths: 2011-02-28 plus one year gives 2012-02-29.
		if (maxDays == startDay) {
			c.set(Calendar.DAY_OF_MONTH, c.getActualMaximum(Calendar.DAY_OF_MONTH));
		}
		return c.getTime();
	}
	
	/**
	 * get next working day
	 */
	public Date nextWorkingDay(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);

		// Starts from the following day, so the given date itself is never returned.
		c.add(Calendar.DAY_OF_MONTH, 1);

		int iCurrentYear = c.get(Calendar.YEAR);
		String currentYear = Integer.toString(iCurrentYear);

		int dayOfYear = c.get(Calendar.DAY_OF_YEAR);

		for (;;) {
			HolidayPerYear holidayPerYear = (HolidayPerYear) holidayMap
					.get(currentYear);
			if (holidayPerYear == null) {
				throw new PeRuntimeException("holiday_undefined");
			}

			// Jumps to the first clear bit at or after the current day. A result above maxDays
			// means the rest of the year is holidays: 2010-12-30 with days 364 and 365 set finds
			// 366 and continues from 1 January 2011, which must also be registered.
			int nextWorkingDay = holidayPerYear.holidays
					.nextClearBit(dayOfYear);
			if (nextWorkingDay <= holidayPerYear.maxDays) {
				// Moves the calendar forward by the gap between the start day and the working day
				// found.
				c.add(Calendar.DAY_OF_MONTH, nextWorkingDay - dayOfYear);
				return c.getTime();
			} else {
				iCurrentYear = iCurrentYear + 1;
				currentYear = Integer.toString(iCurrentYear);
				dayOfYear = 1;
				// Resets to 1 January of the next year, keeping the time of day, so the offset
				// added above matches dayOfYear 1.
				c.set(iCurrentYear, 0, 1);
			}
		}
	}

	/**
	 * get previous working day
	 */
	public Date prevWorkingDay(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);

		for (;;) {
			// Steps back one day at a time and checks that day's bit; passing 1 January switches
			// to the previous year's entry.
			c.add(Calendar.DAY_OF_MONTH, -1);

			int iCurrentYear = c.get(Calendar.YEAR);
			String currentYear = Integer.toString(iCurrentYear);

			HolidayPerYear holidayPerYear = (HolidayPerYear) holidayMap
					.get(currentYear);
			if (holidayPerYear == null) {
				throw new PeRuntimeException("holiday_undefined");
			}

			int dayOfYear = c.get(Calendar.DAY_OF_YEAR);
			if (!holidayPerYear.holidays.get(dayOfYear)) {
				return c.getTime();
			}
		}
	}
}

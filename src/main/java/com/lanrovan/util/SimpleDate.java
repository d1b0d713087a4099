/*
 * A local-time date holder with a one-based month, plus static helpers for days in a month,
 * Monday-first weekday indexes, yyyymmdd date numbers and report ranges. toMillis turns the fields
 * back into epoch milliseconds through a default-zone Calendar; setRangeByType uses it, with
 * nextMonth and previousMonth, to write the start and end of a named period into caller-supplied
 * Date objects.
 */
package com.lanrovan.util;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public final class SimpleDate
{
	/**
	 * 平年月天数
	 */
	public static final int[] DAYS_IN_MONTH = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30,
			31 };

	/**
	 * 闰年月天数
	 */
	public static final int[] DAYS_IN_MONTH_LEAP = { 31, 29, 31, 30, 31, 30, 31, 31, 30, 31,
			30, 31 };

	private int year;

	/**
	 * One-based (January is 1), unlike Calendar.MONTH: the Date constructor adds 1 and toMillis
	 * subtracts it.
	 */
	private int month;

	public int day;

	public int hour;

	public int minute;

	public int second;

	private SimpleDate()
	{
	}

	public SimpleDate(long time)
	{
		this(new Date(time));
	}

	public SimpleDate(Date date)
	{
		this();

		// A null date leaves every field at zero.
		if (date != null)
		{
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(date);

			this.year = calendar.get(Calendar.YEAR);
			this.month = calendar.get(Calendar.MONTH) + 1;
			this.day = calendar.get(Calendar.DATE);
			this.hour = calendar.get(Calendar.HOUR_OF_DAY);
			this.minute = calendar.get(Calendar.MINUTE);
			this.second = calendar.get(Calendar.SECOND);
		}
	}

	/**
	 * Maps Calendar.DAY_OF_WEEK to a Monday-first index: Tuesday (3) becomes 1 and Sunday (1)
	 * becomes 6. Monday (2) has no case and keeps 0, as does any value outside 1 to 7.
	 */
	public static int toWeekIndex(int day)
	{
		// the result of calendar.get(Calendar.DAY_OF_WEEK)
		final int SUNDAY = 1;
		final int TUESDAY = 3;
		final int WEDNESDAY = 4;
		final int THURSDAY = 5;
		final int FRIDAY = 6;
		final int SATURDAY = 7;
		
		int week = 0;

		switch (day)
		{
			case SUNDAY:
				week = 6;
				break;

			case TUESDAY:
				week = 1;
				break;

			case WEDNESDAY:
				week = 2;
				break;

			case THURSDAY:
				week = 3;
				break;

			case FRIDAY:
				week = 4;
				break;

			case SATURDAY:
				week = 5;
				break;
		}

		return week;
	}

	/**
	 * Picks the leap or common table through GregorianCalendar.isLeapYear, so year 2000 month 2
	 * gives 29 and year 1900 month 2 gives 28. A month above 12 returns -1; a month of 0 or below
	 * indexes outside the array and throws.
	 */
	public static int getDaysInMonth(int year, int month)
	{
		int[] daysArray; // 平年非平年闰年判断
		GregorianCalendar gregorianCalendar = new GregorianCalendar();

		if (gregorianCalendar.isLeapYear(year))
		{
			daysArray = DAYS_IN_MONTH_LEAP;
		}
		else
		{
			daysArray = DAYS_IN_MONTH;
		}

		return month > daysArray.length ? -1 : daysArray[month - 1];
	}

	public static long toDateNumber(long time)
	{
		return new SimpleDate(time).getDateNumber();
	}

	/**
	 * Starts from the epoch instant and then overwrites every field, so the result depends only on
	 * the arguments, which are stored without validation.
	 */
	public static SimpleDate of(int year, int month, int day)
	{
		SimpleDate date = new SimpleDate(0);
		date.year = year;
		date.month = month;
		date.day = day;
		date.hour = 0;
		date.minute = 0;
		date.second = 0;

		return date;
	}

	/**
	 * 按范围类型计算当前时间所在范围的起止时间
	 * 
	 * @param rangeType
	 *            范围类型
	 * @param start
	 *            起始时间，可为null
	 * @param end
	 *            结束时间，可为null
	 */
	public static void setRangeByType(int rangeType, Date start, Date end){	
		final int RANGE_TODAY = 0;
		final int RANGE_YESTERDAY= 1;
		final int RANGE_THIS_WEEK = 2;
		final int RANGE_LAST_WEEK = 3;
		final int RANGE_THIS_MONTH= 4;
		final int RANGE_LAST_MONTH= 5;
		final int RANGE_LAST_3_MONTH= 6;
		final int RANGE_BEFORE_LAST_3_MONTH = 7;
		final int RANGE_THIS_YEAR = 8;
		final int RANGE_LAST_YEAR= 9;
		final int RANGE_LAST_7_DAY= 10;
		final int RANGE_LAST_30_DAY= 11;
		final int RANGE_LAST_2_DAY= 12;
		final int RANGE_LAST_3_DAY= 13;
		
		
		// All ranges are measured from the current local time; an unknown rangeType matches no
		// case and leaves start and end unchanged.
		Calendar calendar = Calendar.getInstance();
		Date calendarDate = calendar.getTime();

		switch (rangeType){
		// Moves the reference back 24 hours and falls through into the today case, which spans
		// midnight to 23:59:59 of that day.
		case RANGE_YESTERDAY:
			// 昨天
			calendarDate.setTime(calendarDate.getTime() - 24 * 3600 * 1000);
		case RANGE_TODAY:
			// 今天
			SimpleDate simpleDate = new SimpleDate(calendarDate.getTime());
			simpleDate.hour = 0;
			simpleDate.minute = 0;
			simpleDate.second = 0;

			if (start != null){
				start.setTime(simpleDate.toMillis());
			}

			if (end != null){
				end.setTime(simpleDate.toMillis() + 24 * 3600 * 1000 - 1000);
			}

			break;
		// Moves back 7 days (604800000 ms) and falls through into the this-week case.
		case RANGE_LAST_WEEK:
			// 上周
			calendarDate.setTime(calendarDate.getTime() - 7 * 24 * 3600 * 1000);
		case RANGE_THIS_WEEK: {
			// 本周
			calendar.setTime(calendarDate);
			int weekDay = calendar.get(Calendar.DAY_OF_WEEK);

			// 中国以周一为第一天
			weekDay = SimpleDate.toWeekIndex(weekDay);

			// Steps back to Monday by the weekday index, so a Thursday (index 3) moves back 3
			// days; the end is that Monday's midnight plus 7 days minus one second.
			calendarDate.setTime(calendarDate.getTime() - weekDay
					* 24 * 3600 * 1000);
			SimpleDate simpleDate2 = new SimpleDate(calendarDate.getTime());
			simpleDate2.hour = 0;
			simpleDate2.minute = 0;
			simpleDate2.second = 0;

			if (start != null)
			{
				start.setTime(simpleDate2.toMillis());
			}

			if (end != null)
			{
				end.setTime(simpleDate2.toMillis() + 7 * 24 * 3600 * 1000 - 1000);
			}

			break;
		}
		case RANGE_THIS_MONTH:
		case RANGE_LAST_MONTH: {
			// 当前月或上月
			SimpleDate simpleDate3 = new SimpleDate(calendarDate.getTime());

			// For last month the month steps back first, with January wrapping to December of the
			// previous year; the end is that month's last day at 23:59:59, e.g. the 29th for
			// February in a leap year.
			if (rangeType == RANGE_LAST_MONTH)
			{
				simpleDate3.previousMonth();
			}

			simpleDate3.day = 1;
			simpleDate3.hour = 0;
			simpleDate3.minute = 0;
			simpleDate3.second = 0;

			if (start != null)
			{
				start.setTime(simpleDate3.toMillis());
			}

			simpleDate3.day = SimpleDate.getDaysInMonth(simpleDate3.year, simpleDate3.month);
			simpleDate3.hour = 23;
			simpleDate3.minute = 59;
			simpleDate3.second = 59;

			if (end != null)
			{
				end.setTime(simpleDate3.toMillis());
			}

			break;
		}
		case RANGE_LAST_3_MONTH:
		case RANGE_BEFORE_LAST_3_MONTH: {
			SimpleDate simpleDate4 = new SimpleDate(calendarDate.getTime());
			// Rounds down to the first month of the calendar quarter: month 5 has remainder 2 and
			// becomes 4, month 6 has remainder 0 and becomes 4, and month 1 stays 1.
			int remainder = simpleDate4.month % 3;

			if (remainder != 0)
			{
				simpleDate4.month = simpleDate4.month - remainder + 1;
			}
			else
			{
				simpleDate4.month -= 2;
			}

			// Three steps back reach the previous quarter and wrap the year, so a January
			// reference gives October of the year before.
			if (rangeType == RANGE_BEFORE_LAST_3_MONTH)
			{
				simpleDate4.previousMonth();
				simpleDate4.previousMonth();
				simpleDate4.previousMonth();
			}

			simpleDate4.day = 1;
			simpleDate4.hour = 0;
			simpleDate4.minute = 0;
			simpleDate4.second = 0;

			if (start != null)
			{
				start.setTime(simpleDate4.toMillis());
			}

			// Two steps forward reach the quarter's third month, e.g. 7 to 9, and that month's
			// last day at 23:59:59 is the end.
			simpleDate4.nextMonth();
			simpleDate4.nextMonth();
			simpleDate4.day = SimpleDate.getDaysInMonth(simpleDate4.year, simpleDate4.month);
			simpleDate4.hour = 23;
			simpleDate4.minute = 59;
			simpleDate4.second = 59;

			if (end != null)
			{
				end.setTime(simpleDate4.toMillis());
			}

			break;
		}
		case RANGE_THIS_YEAR: {
			// 今年
			SimpleDate simpleDate5 = new SimpleDate(calendarDate.getTime());
			simpleDate5.month = 1;
			simpleDate5.day = 1;
			simpleDate5.hour = 0;
			simpleDate5.minute = 0;
			simpleDate5.second = 0;

			if (start != null)
			{
				start.setTime(simpleDate5.toMillis());
			}

			// The end becomes one second before January 1 of the next year.
			simpleDate5.year += 1;

			if (end != null)
			{
				end.setTime(simpleDate5.toMillis() - 1000);
			}

			break;
		}
		case RANGE_LAST_YEAR:
			// 去年
			SimpleDate simpleDate6 = new SimpleDate(calendarDate.getTime());
			simpleDate6.month = 1;
			simpleDate6.day = 1;
			simpleDate6.hour = 0;
			simpleDate6.minute = 0;
			simpleDate6.second = 0;

			// The end is taken before the year is decremented, giving one second before January 1
			// of this year; the start is January 1 of the year before.
			if (end != null)
			{
				end.setTime(simpleDate6.toMillis() - 1000);
			}

			simpleDate6.year -= 1;

			if (start != null)
			{
				start.setTime(simpleDate6.toMillis());
			}

			break;
			
		//回顾近七天
		case RANGE_LAST_7_DAY:{
			// The end is today at 23:59:59, and the start is today's midnight minus 6 days, so the
			// range covers seven days including today.
			SimpleDate simpleDate7 = new SimpleDate(calendarDate.getTime());
			simpleDate7.hour = 23;
			simpleDate7.minute = 59;
			simpleDate7.second = 59;

			if (end != null)
			{
				end.setTime(simpleDate7.toMillis());
			}

			simpleDate7.hour = 0;
			simpleDate7.minute = 0;
			simpleDate7.second = 0;

			if (start != null)
			{
				start.setTime(simpleDate7.toMillis() - 6 * 24 * 3600
						* 1000);
			}
			break;}
		
		//回顾近三十天
		case RANGE_LAST_30_DAY:{
			SimpleDate simpleDate8 = new SimpleDate(calendarDate.getTime());
			simpleDate8.hour = 23;
			simpleDate8.minute = 59;
			simpleDate8.second = 59;

			if (end != null)
			{
				end.setTime(simpleDate8.toMillis());
			}

			simpleDate8.hour = 0;
			simpleDate8.minute = 0;
			simpleDate8.second = 0;

			if (start != null)
			{
				// 29L keeps the product in long arithmetic, since 29 days is 2505600000 ms, above
				// the int maximum of 2147483647. With today included, the range covers 30 days.
				start.setTime(simpleDate8.toMillis() - 29L * 24 * 3600 * 1000);
			}
			break;}
		
		case RANGE_LAST_2_DAY:
		{
			SimpleDate simpleDate9 = new SimpleDate(calendarDate.getTime());
			simpleDate9.hour = 23;
			simpleDate9.minute = 59;
			simpleDate9.second = 59;

			if (end != null)
			{
				end.setTime(simpleDate9.toMillis());
			}
			simpleDate9.hour = 0;
			simpleDate9.minute = 0;
			simpleDate9.second = 0;

			if (start != null)
			{
				// The start is midnight two days back, so the range covers the two previous days
				// plus today.
				start.setTime(simpleDate9.toMillis() - 2 * 24 * 3600 * 1000);
			}
			break;
		}
		case RANGE_LAST_3_DAY:
		{
			SimpleDate simpleDate10 = new SimpleDate(calendarDate.getTime());
			simpleDate10.hour = 23;
			simpleDate10.minute = 59;
			simpleDate10.second = 59;
			
			if (end != null){
				end.setTime(simpleDate10.toMillis());
			}
			simpleDate10.hour = 0;
			simpleDate10.minute = 0;
			simpleDate10.second = 0;
			
			if (start != null){
				// The start is midnight one day back, so the range covers yesterday and today.
				start.setTime(simpleDate10.toMillis() - 24 * 3600 * 1000);
			}
			break;
		}
	}
	}

	/**
	 * 获取年月日的星期几
	 * 
	 * @param year
	 *            年
	 * @param month
	 *            月
	 * @param day
	 *            天
	 * @return 星期几。 0表示星期一，其他（1~6）依次代表星期二到星期天
	 */
	public static int weekdayOf(int year, int month, int day)
	{
		Calendar calendar = Calendar.getInstance();
		// Only the date fields are set; the time of day left from getInstance does not change the
		// weekday.
		calendar.set(year, month - 1, day);

		return SimpleDate.toWeekIndex(calendar.get(Calendar.DAY_OF_WEEK));
	}

	public static long dateNumberToMillis(long dateNumber)
	{
		// Splits a yyyymmdd number: 20001231 gives year 2000, month 12, day 31.
		int y = (int) (dateNumber / 10000);
		int m = (int) (dateNumber % 10000 / 100);
		int d = (int) (dateNumber % 100);

		return of(y, m, d).toMillis();
	}

	public static SimpleDate fromDateNumber(long dateNumber)
	{
		int y = (int) (dateNumber / 10000);
		int m = (int) (dateNumber % 10000 / 100);
		int d = (int) (dateNumber % 100);

		return of(y, m, d);
	}

	public final long getDateNumber()
	{
		// Packs the fields as yyyymmdd, the reverse of the split in dateNumberToMillis; fields
		// left at zero by a null Date give 0.
		return this.year * 10000 + this.month * 100 + this.day;
	}

	public final long toMillis()
	{
		// Every field down to the millisecond is overwritten, so the instant from getInstance does
		// not leak into the result; out-of-range values such as day 32 roll into the next month
		// because Calendar is lenient by default.
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.YEAR, this.year);
		calendar.set(Calendar.MONTH, this.month - 1);
		calendar.set(Calendar.DATE, this.day);
		calendar.set(Calendar.HOUR_OF_DAY, this.hour);
		calendar.set(Calendar.MINUTE, this.minute);
		calendar.set(Calendar.SECOND, this.second);
		calendar.set(Calendar.MILLISECOND, 0);

		return calendar.getTime().getTime();
	}

	/**
	 * Only year and month change and day is kept, so callers reset day afterwards, as
	 * setRangeByType does.
	 */
	public final void nextMonth()
	{
		if (this.month < 12)
		{
			this.month++;
		}
		else
		{
			this.year++;
			this.month = 1;
		}
	}

	/**
	 * January steps to December of the previous year; day is left as is.
	 */
	public final void previousMonth()
	{
		if (this.month > 1)
		{
			this.month--;
		}
		else
		{
			this.year--;
			this.month = 12;
		}
	}
}

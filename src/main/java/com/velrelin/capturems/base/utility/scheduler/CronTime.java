package com.velrelin.capturems.base.utility.scheduler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Class for the cron-like scheduling of a task.
 */
public class CronTime
{

    /**
     * Each field is a bit set where bit n allows value n; -1 (all bits set) means "*". Minutes
     * need up to bit 59, hence a long.
     */
    private long min;
    private int hour;
    private long day;
    private int month;
    private int weekday;

    /**
     * Create a schedule using the given specifications. An empty array or null
     * indicates all values within the range, which is the same as "*".
     * 
     * @param minutes sequence of minutes 0-59
     * @param hours sequence of hours 0-23
     * @param daysOfMonth sequence of day-of-month 1-31
     * @param months sequence of months 1-12
     * @param weekdays sequence of weekdays 0-6
     */
    public CronTime(int[] minutes, int[] hours, int[] daysOfMonth, int[] months, int[] weekdays)
    {
	// Example: minutes {0,30} give 1 | 1L<<30.
	min = toLongBits(minutes, 0, 59);
	hour = toIntBits(hours, 0, 23);
	day = toLongBits(daysOfMonth, 1, 31);
	month = toIntBits(months, 1, 12);
	weekday = toIntBits(weekdays, 0, 6);
    }

    /**
     * Create a schedule from the given configuration string.
     * 
     * @param schedulingTime configuration string
     */
    public CronTime(String schedulingTime)
    {
	// Tokens after the fifth are ignored; fewer than five throw NoSuchElementException.
	StringTokenizer st = new StringTokenizer(schedulingTime, " \t");
	String minutes = st.nextToken();
	String hours = st.nextToken();
	String daysOfMonth = st.nextToken();
	String months = st.nextToken();
	String weekdays = st.nextToken();
	min = toLongBits(CronTime.toIntValues(minutes), 0, 59);
	hour = toIntBits(CronTime.toIntValues(hours), 0, 23);
	day = toLongBits(CronTime.toIntValues(daysOfMonth), 1, 31);
	month = toIntBits(CronTime.toIntValues(months), 1, 12);
	weekday = toIntBits(CronTime.toIntValues(weekdays), 0, 6);
    }
    
    /**
     * Is the string a valid scheduling time
     * 
     * @param schedulingTime string with the scheduling time, 5 elements of minute, hour, day, month weekday
     * @return is it valid
     */
    public static boolean isValidTime(String schedulingTime)
    {
	// NumberFormatException from non-numeric values is a subclass of IllegalArgumentException, so
	// those inputs also return false.
	try
	{
	    StringTokenizer st = new StringTokenizer(schedulingTime, " \t");
	    if (!st.hasMoreElements()) return false;
	    String minutes = st.nextToken();
	    if (!st.hasMoreElements()) return false;
	    String hours = st.nextToken();
	    if (!st.hasMoreElements()) return false;
	    String daysOfMonth = st.nextToken();
	    if (!st.hasMoreElements()) return false;
	    String months = st.nextToken();
	    if (!st.hasMoreElements()) return false;
	    String weekdays = st.nextToken();
	    toLongBits(CronTime.toIntValues(minutes), 0, 59);
	    toIntBits(CronTime.toIntValues(hours), 0, 23);
	    toIntBits(CronTime.toIntValues(daysOfMonth), 1, 31);
	    toIntBits(CronTime.toIntValues(months), 1, 12);
	    toIntBits(CronTime.toIntValues(weekdays), 0, 6);
	    return true;
	}
	catch (IllegalArgumentException iae)
	{
	    return false;
	}
    }

    /**
     * Get bit-representation of values
     * 
     * @param values sequence of values between from and to
     * @param from min value
     * @param to max value
     * @return bit-set represented as an int
     */
    public static int toIntBits(int[] values, int from, int to)
    {
	// -1 has every bit set and stands for "*". Example: hours {3,7} give 8 | 128 = 136.
	if (values == null || values.length == 0) return -1;
	int retval = 0;
	for (int i = 0; i < values.length; i++)
	{
	    if (values[i] < from || values[i] > to) throw new IllegalArgumentException();
	    retval |= (1 << values[i]);
	}
	return retval;
    }

    /**
     * Get a sequence of integer values numbers represented by a bit-set
     * 
     * @param bits bit-set represented as long
     * @return sequence of values
     */
    public static int[] toIntValues(long bits)
    {
	// "*" (-1) yields an empty array, not the full range. Example: 136 gives {3,7}.
	if (bits == (-1)) return new int[0];
	int[] retval = new int[64];
	int index = 0;
	for (int i = 0; i < 64; i++)
	{
	    if ((bits & (1l << i)) > 0) retval[index++] = i;
	}
	if (index < 64)
	{
	    int[] dummy = new int[index];
	    System.arraycopy(retval, 0, dummy, 0, index);
	    retval = dummy;
	}
	return retval;
    }

    /**
     * Get a sequence of values from a string
     * 
     * @param expression expression e.g. "0" or "1-15" or "1,2,3,4,5,6,7,8"
     * @return sequence of values
     */
    public static int[] toIntValues(String expression)
    {
	// Returns null for "*", which the bit converters turn into -1. A range must ascend strictly,
	// so "5-5" throws; "0-2,10" gives {0,1,2,10}. A leading minus is not a range: "-5" parses as
	// -5 and fails the later range check.
	if (expression.equals("*")) return null;
	List<Integer> values = new ArrayList<>(60);
	StringTokenizer st1 = new StringTokenizer(expression, ",");
	while (st1.hasMoreTokens())
	{
	    String nextToken = st1.nextToken();
	    int index = nextToken.indexOf('-');
	    if (index > 0)
	    {
		String sfrom = nextToken.substring(0, index);
		String sto = nextToken.substring(index + 1);
		int from = Integer.parseInt(sfrom);
		int to = Integer.parseInt(sto);
		if (from < to)
		{
		    for (int i = from; i <= to; i++)
		    {
			values.add(i);
		    }
		}
		else
		{
		    throw new IllegalArgumentException(sfrom + " >= " + sto);
		}
	    }
	    else
	    {
		values.add(new Integer(nextToken));
	    }
	}
	int[] retval = new int[values.size()];
	for (int i = 0; i < values.size(); i++)
	{
	    retval[i] = values.get(i);
	}
	return retval;
    }

    /**
     * Get bit-representation of values
     * 
     * @param values sequence of values between from and to
     * @param from min value
     * @param to max value
     * @return bit-set represented as a long
     */
    public static long toLongBits(int[] values, int from, int to)
    {
	// Same as toIntBits with 64 bits, needed for minutes up to 59.
	if (values == null || values.length == 0) return -1;
	long retval = 0;
	for (int i = 0; i < values.length; i++)
	{
	    if (values[i] < from || values[i] > to) throw new IllegalArgumentException();
	    retval |= (1l << values[i]);
	}
	return retval;
    }

    /**
     * Convert an sequence of value to a string
     * 
     * @param values sequence of value
     * @param length of sequence
     * @param buffer buffer to be used
     */
    public static void sequenceToString(int[] values, int length, StringBuffer buffer)
    {
	// Runs shorter than three values are written one by one, longer runs as first-last: {1,2}
	// gives "1,2", {1,2,3} gives "1-3". The range form assumes consecutive values, which toString
	// guarantees.
	if (length < 3)
	{
	    for (int i = 0; i < length; i++)
	    {
		if (buffer.length() > 0) buffer.append(',');
		buffer.append(values[i]);
	    }
	}
	else
	{
	    if (buffer.length() > 0) buffer.append(',');
	    buffer.append(values[0]).append('-').append(values[length - 1]);
	}
    }

    /**
     * Convert from array
     * 
     * @param values sequence of values
     * @return string representation
     */
    public static String toString(int[] values)
    {
	// Accepts 0 to 60, so it fits minutes; null or empty gives "*".
	return toString(CronTime.toLongBits(values, 0, 60));
    }

    /**
     * Convert from long bit-for-bit representation to a string.
     * 
     * @param bits bit-set
     * @return string
     */
    public static String toString(long bits)
    {
	// Any negative value prints as "*". Consecutive set bits collect into a run that is flushed at
	// each gap: bits 3,4,5,9 give "3-5,9".
	if (bits < 0) return "*";
	int[] values = new int[64];
	int index = 0;
	StringBuffer retval = new StringBuffer(20);
	for (int i = 0; i < 64; i++)
	{
	    boolean isSet = (bits & (1l << i)) > 0;
	    if (isSet)
	    {
		if (index > 0)
		{
		    if (values[index - 1] + 1 == i)
		    {
			values[index++] = i;
		    }
		    else
		    {
			sequenceToString(values, index, retval);
			index = 0;
			values[index++] = i;
		    }
		}
		else
		{
		    values[index++] = i;
		}
	    }
	}
	sequenceToString(values, index, retval);
	return retval.toString();
    }

    /**
     * Returns the first allowed value at or after start, wrapping from to back to from; with "*"
     * it returns start unchanged. A result below start tells callers the match lies in the next
     * cycle. The search relies on at least one bit between from and to being set, which validated
     * input ensures.
     */
    private int findNextMatch(long bitPattern, int start, int from, int to)
    {
	if (bitPattern < 0) return start;
	int retval = -1;
	int i = start;
	while (retval == -1)
	{
	    boolean isSet = (bitPattern & (1l << i)) > 0;
	    if (isSet) return i;
	    i += 1;
	    if (i > to) i = from;
	}
	return retval;
    }

    /**
     * Get the next execution time for this task
     * 
     * @param reftime start scanning from this time
     * @return the next moment in time
     */
    public long getNextExecutionTime(long reftime)
    {
	// Seconds and milliseconds are cleared so results fall on whole minutes; the default time zone
	// applies.
	GregorianCalendar calendar = new GregorianCalendar();
	calendar.setTime(new Date(reftime));
	boolean found;
	calendar.set(Calendar.MILLISECOND, 0);
	calendar.set(Calendar.SECOND, 0);
	// start scanning from next minute
	found = setNextMonth(calendar);
	// false means the match wrapped past December, so it lies in the following year.
	if (!found)
	{
	    calendar.add(Calendar.YEAR, 1);
	}
	return calendar.getTimeInMillis();
    }

    /**
     * Get the previous execution time for this task. This will actually perform an inefficient method of determining the previous
     * execution time
     * 
     * @param reftime start scanning from this time
     * @return the previous moment in time
     */
    public long getPreviousExecutionTime(long reftime)
    {
	// Steps back a minute at a time, or an hour when one minute is allowed, or a day when one
	// minute and one hour are allowed, until the next run after the step is not later than
	// reftime. A "*" minute field gives an empty array and keeps the one-minute step. A match
	// exactly at reftime is returned.
	int increment = 60000;
	int[] minutes = getActiveMinutes();
	if (minutes.length == 1)
	{
	    increment *= 60;
	    int[] hours = getActiveHours();
	    if (hours.length == 1)
	    {
		increment *= 24;
	    }
	}
	long now = reftime;
	long next = 0;
	do
	{
	    reftime -= increment;
	    next = getNextExecutionTime(reftime);
	}
	while (next > now);
	return next;
    }

    /**
     * Cascades month, then day or weekday, then hour, then minute. Weekdays are used only when the
     * day field is "*" and the weekday field is not.
     */
    private boolean setNextMonth(Calendar calendar)
    {
	boolean res = true;
	int reftime_days;
	int reftime_hours;
	int reftime_minutes;

	// Earliest allowed day, hour and minute, used when a later month is chosen.
	reftime_days = findNextMatch(day, 1, 1, 31);
	reftime_hours = findNextMatch(hour, 0, 0, 23);
	reftime_minutes = findNextMatch(min, 0, 0, 59);
	int month_ = calendar.get(Calendar.MONTH) + 1;
	int s_month = findNextMatch(month, month_, 1, 12);
	if (s_month != month_)
	{
	    calendar.set(Calendar.HOUR_OF_DAY, reftime_hours);
	    calendar.set(Calendar.MINUTE, reftime_minutes);
	    calendar.set(Calendar.DAY_OF_MONTH, reftime_days);
	    calendar.set(Calendar.MONTH, s_month - 1);
	    if (day <= -1 && weekday >= 0)
		calendar.set(Calendar.DAY_OF_MONTH, getNextDay(calendar, reftime_days, calendar.get(Calendar.DAY_OF_WEEK) - 1));
	    // A month before the current one means the match wrapped into next year.
	    res = s_month >= month_;
	}
	else if (day <= -1 && weekday >= 0)
	{
	    res = setNextWeekDay(calendar);
	    if (!res)
	    {
		// move to the next month
		s_month = findNextMatch(month, month_ + 1, 1, 12);
		calendar.set(Calendar.MONTH, s_month - 1);
		res = s_month > month_ ? true : false;
	    }
	    else
	    {
		calendar.set(Calendar.MONTH, s_month - 1);
		res = true;
	    }
	}
	else
	{
	    res = setNextDay(calendar);
	    if (!res)
	    {
		// move to the next month
		s_month = findNextMatch(month, month_ + 1, 1, 12);
		calendar.set(Calendar.MONTH, s_month - 1);
		res = s_month > month_ ? true : false;
	    }
	    else
	    {
		calendar.set(Calendar.MONTH, s_month - 1);
		res = true;
	    }
	}
	return res;
    }

    /**
     * A later day resets hour and minute to their first allowed values; the same day defers to
     * setNextHour and moves on a day if nothing is left today. Returns false when the day wrapped
     * into the next month.
     */
    private boolean setNextDay(Calendar calendar)
    {
	boolean res;
	int reftime_hours;
	int reftime_minutes;
	int reftime_days;
	int day_;

	reftime_hours = findNextMatch(hour, 0, 0, 23);
	reftime_minutes = findNextMatch(min, 0, 0, 59);
	day_ = calendar.get(Calendar.DAY_OF_MONTH);
	reftime_days = findNextMatch(day, day_, 1, 31);
	if (reftime_days != day_)
	{
	    calendar.set(Calendar.DAY_OF_MONTH, reftime_days);
	    calendar.set(Calendar.HOUR_OF_DAY, reftime_hours);
	    calendar.set(Calendar.MINUTE, reftime_minutes);
	    res = reftime_days >= day_ ? true : false;
	}
	else
	{
	    res = setNextHour(calendar);
	    if (!res)
	    {
		// move to the next day
		reftime_days = findNextMatch(day, day_ + 1, 1, 31);
		calendar.set(Calendar.DAY_OF_MONTH, reftime_days);
		res = reftime_days > day_ ? true : false;
	    }
	    else
	    {
		calendar.set(Calendar.DAY_OF_MONTH, reftime_days);
		res = true;
	    }
	}
	return res;
    }

    /**
     * Weekday 0 is Sunday, matching Calendar.DAY_OF_WEEK minus one; callers must pass the weekday
     * of day. The returned day of month may roll into the next month and then appear smaller.
     */
    private int getNextDay(Calendar calendar, int day, int weekday)
    {
	// advance day by day from the given day until the next matching weekday
	int s_weekday = findNextMatch(this.weekday, weekday, 0, 6);
	Calendar gc = new GregorianCalendar();
	gc.setTimeInMillis(calendar.getTimeInMillis());
	gc.set(Calendar.DAY_OF_MONTH, day);
	int weekday_ = weekday;
	while (weekday_ != s_weekday)
	{
	    gc.add(Calendar.DAY_OF_MONTH, 1);
	    weekday_ += 1;
	    if (weekday_ == 7) weekday_ = 0;
	}

	return gc.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Same cascade as setNextDay, with the day chosen by allowed weekday instead of day of month.
     */
    private boolean setNextWeekDay(Calendar calendar)
    {
	boolean res;
	int reftime_hours;
	int reftime_minutes;
	int day_;
	int weekday_;

	reftime_hours = findNextMatch(hour, 0, 0, 23);
	reftime_minutes = findNextMatch(min, 0, 0, 59);
	day_ = calendar.get(Calendar.DAY_OF_MONTH);
	weekday_ = calendar.get(Calendar.DAY_OF_WEEK) - 1;
	int next_day = getNextDay(calendar, day_, weekday_);
	if (next_day != day_)
	{
	    calendar.set(Calendar.DAY_OF_MONTH, next_day);
	    calendar.set(Calendar.HOUR_OF_DAY, reftime_hours);
	    calendar.set(Calendar.MINUTE, reftime_minutes);
	    res = next_day >= day_ ? true : false;
	}
	else
	{
	    res = setNextHour(calendar);
	    if (!res)
	    {
		// move to the next day.
		next_day = getNextDay(calendar, day_ + 1, (weekday_ + 1)%7);
		calendar.set(Calendar.DAY_OF_MONTH, next_day);
		res = next_day > day_ ? true : false;
	    }
	    else
	    {
		calendar.set(Calendar.DAY_OF_MONTH, next_day);
		res = true;
	    }
	}
	return res;
    }

    /**
     * Returns false when no allowed hour or minute remains today.
     */
    private boolean setNextHour(Calendar calendar)
    {
	boolean res = false;
	int reftime_minutes = findNextMatch(min, 0, 0, 59);
	int gcHour = calendar.get(Calendar.HOUR_OF_DAY);
	int reftime_hours = findNextMatch(hour, gcHour, 0, 23);
	if (reftime_hours != gcHour)
	{
	    calendar.set(Calendar.MINUTE, reftime_minutes);
	    calendar.set(Calendar.HOUR_OF_DAY, reftime_hours);
	    res = reftime_hours >= gcHour ? true : false;
	}
	else
	{
	    res = setNextMinute(calendar);
	    if (!res)
	    {
		// move to the next hour
		reftime_hours = findNextMatch(hour, gcHour + 1, 0, 23);
		calendar.set(Calendar.HOUR_OF_DAY, reftime_hours);
		res = reftime_hours > gcHour ? true : false;
	    }
	    else
	    {
		calendar.set(Calendar.HOUR_OF_DAY, reftime_hours);
		res = true;
	    }
	}
	return res;
    }

    private boolean setNextMinute(Calendar calendar)
    {
	boolean res;
	int gcMins = calendar.get(Calendar.MINUTE);
	// Starts after the current minute so a time already on a match is not returned again. Minute
	// 59 wraps to the first allowed minute and returns false; with "*" the result can be 60, which
	// the lenient calendar rolls into the next hour.
	int reftime_mins = findNextMatch(min, gcMins + 1, 0, 59);
	calendar.set(Calendar.MINUTE, reftime_mins);
	res = reftime_mins >= (gcMins + 1) ? true : false;
	return res;
    }

    /**
     * Get the scheduling specification
     * 
     * @return the scheduling specification as "minutes hours days months weekdays", e.g. "0 3,7-12 * * *"
     */
    public String getSchedulingTime()
    {
	StringBuffer retval = new StringBuffer(20);
	// minute:
	retval.append(toString(min)).append(' ');
	// hour:
	retval.append(toString(hour)).append(' ');
	// day:
	retval.append(toString(day)).append(' ');
	// month:
	retval.append(toString(month)).append(' ');
	retval.append(toString(weekday));
	return retval.toString();
    }

    /**
     * Each getter returns an empty array when its field is "*".
     */
    public int[] getActiveMonths()
    {
	return toIntValues(month);
    }

    public int[] getActiveWeekdays()
    {
	return toIntValues(weekday);
    }

    public int[] getActiveDaysOfMonths()
    {
	return toIntValues(day);
    }

    public int[] getActiveHours()
    {
	return toIntValues(hour);
    }

    public int[] getActiveMinutes()
    {
	return toIntValues(min);
    }

}

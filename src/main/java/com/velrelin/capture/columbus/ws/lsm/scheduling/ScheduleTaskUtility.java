/*
 * Date helpers for learn schedules that take times from a database timestamp in milliseconds
 * rather than the local clock. getStartDateTime gives the first run for a start time of day.
 * getNextExecutionTime gives each later run, stepping by the schedule's interval and unit.
 */
package com.velrelin.capture.columbus.ws.lsm.scheduling;

import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.ws.rs.BadRequestException;

import org.springframework.util.ObjectUtils;

public class ScheduleTaskUtility {
	/**
	 * Returns null for a negative database time or empty input. Otherwise returns the next
	 * occurrence of the given hour and minute, with seconds set to 0, at or after the database
	 * time in the default time zone; the seconds in the input are parsed but not used.
	 */
	public static Date getStartDateTime(long databaseTime, String scheduleStartTimeOfDay) {
		if(databaseTime < 0) {
			return null;
		}
		if (ObjectUtils.isEmpty(scheduleStartTimeOfDay)) {
			return null;
		}

		Calendar startDateTime = getCalenderInstance(databaseTime);

		int hourOfDay = 0;
		int minute = 0;
		try {
			LocalTime scheduleStartTime = LocalTime.parse(scheduleStartTimeOfDay, DateTimeFormatter.ofPattern(
					LearnsetSchedulerProperties.START_TIME_OF_DAY_FORMAT));
			hourOfDay = scheduleStartTime.getHour();
			minute = scheduleStartTime.getMinute();

			Calendar actualStartDate = getCalenderInstance(databaseTime);
			actualStartDate.set(Calendar.HOUR_OF_DAY, hourOfDay);
			actualStartDate.set(Calendar.MINUTE, minute);
			actualStartDate.set(Calendar.SECOND, 0);

			// A time already passed today moves to tomorrow: database time 14:30 with '09:15:00'
			// gives 09:15 the next day, while '16:00:00' gives 16:00 today.
			if (actualStartDate.before(startDateTime)) {
				actualStartDate.add(Calendar.DATE, 1);
			}

			return actualStartDate.getTime();
		} catch (DateTimeParseException e) {
			throw new BadRequestException("Failed to parse the requested start time'"+scheduleStartTimeOfDay + "' in the format of '" +
					LearnsetSchedulerProperties.START_TIME_OF_DAY_FORMAT + "'");
		}
	}

	public static Calendar getNextExecutionTime(long databaseTime, Date prevTaskExecotionTime,
												LearnsetSchedulerProperties props) {
		Calendar nextExecution = getCalenderInstance(databaseTime);

		// ObjectUtils.isEmpty is true here only for null. So the call before any run returns the
		// start time unchanged, and later calls add the interval to the previous run.
		if (ObjectUtils.isEmpty(prevTaskExecotionTime)) {
			nextExecution.setTime(prevTaskExecotionTime != null ? prevTaskExecotionTime : props.getStartActualDateTime());
		} else {
			nextExecution.setTime(prevTaskExecotionTime != null ? prevTaskExecotionTime : props.getStartActualDateTime());

			if  (LearnsetSchedulerProperties.TIME_UNIT_MIN.equalsIgnoreCase(props.getTimeUnit())) {
				// Example: interval 15 with a previous run at 10:00 gives 10:15.
				nextExecution.add(Calendar.MINUTE, props.getTimeInterval());
			} else if (LearnsetSchedulerProperties.TIME_UNIT_HR.equalsIgnoreCase(props.getTimeUnit())) {
				nextExecution.add(Calendar.HOUR, props.getTimeInterval());
			} else if (LearnsetSchedulerProperties.TIME_UNIT_DAY.equalsIgnoreCase(props.getTimeUnit())) {
				// Days are added as hours, e.g. interval 2 adds 48 hours to the previous run.
				int hours = (props.getTimeInterval()*24);
				nextExecution.add(Calendar.HOUR, hours);
			} else {
				// Any other unit fails when the trigger asks for the next time.
				throw new BadRequestException("Time unit is not supported : " + props.getTimeUnit());
			}
		}

		return nextExecution;
	}

	public static Calendar getCalenderInstance(long databaseTime) {
		// Calendar.Builder applies the default time zone and locale to the given instant.
		return new Calendar.Builder().setInstant(databaseTime).build();
	}

	public static Date getCurrentDateTime(long databaseTime) {
		return getCalenderInstance(databaseTime).getTime();
	}

	public static String getUTCDateInStringFormat(Date date) {
		SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM d HH:mm:ss z yyyy");
		// Formats in UTC regardless of the default time zone.
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		return sdf.format(date);
	}
}

/*
 * Carries one learn schedule, both as sent in JSON and as stored: interval, unit, activation flag,
 * start time of day, name, id and type. It also holds two JSON-ignored dates that the service
 * fills in. isValid checks a request before it is created or updated, and isScheduleActive decides
 * at startup whether a stored schedule is restarted.
 */
package com.velrelin.capture.columbus.ws.lsm.scheduling;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Date;

import org.springframework.util.ObjectUtils;

public class LearnsetSchedulerProperties {
	/**
	 * Units accepted by isTimeUnitValid and by ScheduleTaskUtility, matched ignoring case.
	 */
	public static final String TIME_UNIT_MIN = "MINUTE";
	public static final String TIME_UNIT_HR = "HOUR";
	public static final String TIME_UNIT_DAY = "DAY";

	/**
	 * Values of activateScheduling; only 'Y' starts a job.
	 */
	public static final String ACTV_SCHEDULE_YES = "Y";
	public static final String ACTV_SCHEDULE_NO = "N";
	/**
	 * Pattern that a start time of day must match, e.g. '09:15:00'.
	 */
	public final static String START_TIME_OF_DAY_FORMAT = "HH:mm:ss";

	private int timeInterval;
	private String timeUnit;
	private String activateScheduling;
	private String startTimeOfDay;
	private String name;
	private String id;
	private String schedulerType;

	@JsonIgnore
	private Date requestSubmitAt;
	/**
	 * Computed first run time. The service sets it from the database clock and the trigger reads
	 * it before the first run; JSON neither sets nor shows it.
	 */
	@JsonIgnore
	private Date startActualDateTime;

	public int getTimeInterval() {
		return timeInterval;
	}

	public void setTimeInterval(int timeInterval) {
		this.timeInterval = timeInterval;
	}

	public String getTimeUnit() {
		return timeUnit;
	}

	public void setTimeUnit(String timeUnit) {
		this.timeUnit = timeUnit;
	}

	public String getActivateScheduling() {
		return activateScheduling;
	}

	public void setActivateScheduling(String activateScheduling) {
		this.activateScheduling = activateScheduling;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getSchedulerType() {
		return schedulerType;
	}

	public void setSchedulerType(String schedulerType) {
		this.schedulerType = schedulerType;
	}

	@JsonIgnore
	public Date getRequestSubmitAt() {
		return requestSubmitAt;
	}

	public void setRequestSubmitAt(Date requestSubmitAt) {
		this.requestSubmitAt = requestSubmitAt;
	}

	public String getStartTimeOfDay() {
		return startTimeOfDay;
	}

	public void setStartTimeOfDay(String startTimeOfDay) {
		this.startTimeOfDay = startTimeOfDay;
	}

	@JsonIgnore
	public Date getStartActualDateTime() {
		return startActualDateTime;
	}

	public void setStartActualDateTime(Date startActualDateTime) {
		this.startActualDateTime = startActualDateTime;
	}

	/**
	 * Checks run in order and return the first failure with its reason. Unit and interval are
	 * checked only when no start time of day is given, so '08:00:00' with interval 0 passes here.
	 */
	public LearnsetSchedulerPropertiesResult isValid() {
		if (activateScheduling == null || activateScheduling == "") {
			return new LearnsetSchedulerPropertiesResult(false, "Activate schedule must have a value.");
		}

		if (!ACTV_SCHEDULE_YES.equalsIgnoreCase(activateScheduling)
				&& !ACTV_SCHEDULE_NO.equalsIgnoreCase(activateScheduling)) {
			return new LearnsetSchedulerPropertiesResult(false, "Activate schedule must be 'Y' or 'N'.");
		}

		if (name == null || name.isEmpty()) {
			return new LearnsetSchedulerPropertiesResult(false, "Name must have a value.");
		}

		if (id == null || id == "") {
			return new LearnsetSchedulerPropertiesResult(false, "ID must have a value.");
		}

		if (ObjectUtils.isEmpty(startTimeOfDay)) {
			if (!isTimeUnitValid(timeUnit)) {
				return new LearnsetSchedulerPropertiesResult(false, "Time Unit is not supported : " + timeUnit);
			}

			// Zero is rejected too, so the interval must be at least 1.
			if (timeInterval <= 0) {
				return new LearnsetSchedulerPropertiesResult(false, "Interval cannot be less than 0.");
			}
		}

		return new LearnsetSchedulerPropertiesResult(true, "");
	}

	public static boolean isTimeUnitValid(String unit) {
		if (TIME_UNIT_MIN.equalsIgnoreCase(unit)) {
			return true;
		}

		if (TIME_UNIT_HR.equalsIgnoreCase(unit)) {
			return true;
		}

		if (TIME_UNIT_DAY.equalsIgnoreCase(unit)) {
			return true;
		}

		return false;
	}

	@JsonIgnore
	public boolean isScheduleActive() {
		// True only for 'Y' in any case; null, empty, 'N' and any other value count as inactive.
		if (activateScheduling == null || activateScheduling == "") {
			return false;
		}

		if (ACTV_SCHEDULE_YES.equalsIgnoreCase(activateScheduling)
				&& !ACTV_SCHEDULE_NO.equalsIgnoreCase(activateScheduling)) {
			return true;
		}

		return false;
	}

	@Override
	public String toString() {
		return "LearnsetSchedulerProperties [timeInterval=" + timeInterval + ", timeUnit=" + timeUnit
				+ ", activateScheduling=" + activateScheduling + ", startTimeOfDay=" + startTimeOfDay + ", name=" + name
				+ ", id=" + id + ", schedulerType=" + schedulerType + ", requestSubmitAt=" + requestSubmitAt
				+ ", startActualDateTime=" + startActualDateTime + "]";
	}
}

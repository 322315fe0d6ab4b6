/*
 * Checks that CronTime keeps its schedule string and finds the next run after a given time, with
 * at() building local-time instants.
 */
package com.velrelin.capturems.base.utility.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

/**
 * The cron-like schedules of the scheduler's tasks.
 */
public class CronTimeTest {

    static long at(int year, int month, int day, int hour, int minute) {
        // GregorianCalendar counts months from 0, so month - 1 lets callers write 12 for December.
        return new GregorianCalendar(year, month - 1, day, hour, minute).getTimeInMillis();
    }

    @Test
    public void nextExecutionKeepsTheDaysAndWeekdaysOfTheSchedule() {
        CronTime lastDay = new CronTime("0 12 31 * *");
        assertEquals("0 12 31 * *", lastDay.getSchedulingTime());
        assertEquals(at(2026, 12, 31, 12, 0), lastDay.getNextExecutionTime(at(2026, 12, 11, 10, 0)));

        CronTime fridaysInJune = new CronTime("0 12 * 6 5");
        // June 5, 2026 is the first Friday (weekday 5) in June after March 10, so the search runs
        // past the months in between.
        assertEquals(at(2026, 6, 5, 12, 0), fridaysInJune.getNextExecutionTime(at(2026, 3, 10, 10, 0)));
    }
}

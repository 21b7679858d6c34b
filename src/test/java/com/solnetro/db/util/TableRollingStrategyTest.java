/*
 * Checks how TableRollingStrategy names time-grouped tables at monthly, weekly, daily and hourly
 * steps with different group sizes. It also covers listing every name a time range touches,
 * turning a name back into its first and last millisecond, and finding which tables exist through
 * a Statement. The class sets the default time zone and locale once and restores them afterwards,
 * so every expected name and bound below depends on them. Only findsTheTablesThatExistInTimeOrder
 * needs a database.
 */
package com.solnetro.db.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.solnetro.db.manager.DBManagerSMS;

import java.sql.Connection;
import java.sql.Statement;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TableRollingStrategyTest {

    /**
     * Hold the JVM defaults seen before the class ran so that restoreZone can put them back.
     */
    private static TimeZone defaultZone;
    private static Locale defaultLocale;

    // A zone away from UTC, so that bounds computed from the epoch would show, and weeks that
    // start on Sunday with week 1 holding 1 January.
    @BeforeAll
    static void useZoneAwayFromUtc() {
        defaultZone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        defaultLocale = Locale.getDefault();
        Locale.setDefault(Locale.US);
    }

    @AfterAll
    static void restoreZone() {
        TimeZone.setDefault(defaultZone);
        Locale.setDefault(defaultLocale);
    }

    /**
     * Takes the month as 1 to 12 and turns it into Calendar's 0-based month; clear() zeroes the
     * seconds and milliseconds so that equal arguments give equal times.
     */
    private static Calendar at(int year, int month, int day, int hour) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, day, hour, 0);
        return calendar;
    }

    private static long time(int year, int month, int day, int hour) {
        return at(year, month, day, hour).getTimeInMillis();
    }

    @Test
    void namesTheTableForATime() {
        Calendar may = at(2026, 5, 12, 14);
        // With 3-month groups, May falls in the April to June group.
        assertEquals("2026_05", new TableRollingStrategy(TableRollingStrategy.MONTHLY, 1).getTableExtension(may));
        assertEquals("2026_04_to_2026_06",
                new TableRollingStrategy(TableRollingStrategy.MONTHLY, 3).getTableExtension(may));
        // In 5-day groups, 3 May is named 01_to_05 and 12 May is named 10_to_15; boundsATable
        // shows the end day is exclusive.
        assertEquals("2026_05_12", new TableRollingStrategy(TableRollingStrategy.DAILY, 1).getTableExtension(may));
        assertEquals("2026_05_01_to_2026_05_05",
                new TableRollingStrategy(TableRollingStrategy.DAILY, 5).getTableExtension(at(2026, 5, 3, 0)));
        assertEquals("2026_05_10_to_2026_05_15",
                new TableRollingStrategy(TableRollingStrategy.DAILY, 5).getTableExtension(may));
        assertEquals("2026_05_12_14", new TableRollingStrategy(TableRollingStrategy.HOURLY, 1).getTableExtension(may));
        // The long overload names the same groups: 14:00 in 6-hour groups is 12_to_18.
        assertEquals("2026_05_12_12_to_18",
                new TableRollingStrategy(TableRollingStrategy.HOURLY, 6).getTableExtension(may.getTimeInMillis()));
        // Wednesday 11 March 2026 is in week 11 whether weeks start on Sunday or on Monday.
        Calendar march = at(2026, 3, 11, 0);
        // 11 March is week 11, and in 2-week groups it falls in 10_to_12.
        assertEquals("2026_week_11", new TableRollingStrategy(TableRollingStrategy.WEEKLY, 1).getTableExtension(march));
        assertEquals("2026_week_10_to_2026_week_12",
                new TableRollingStrategy(TableRollingStrategy.WEEKLY, 2).getTableExtension(march));
        // Naming must not change the Calendar it is given.
        assertEquals(time(2026, 3, 11, 0), march.getTimeInMillis());
    }

    @Test
    void namesTheTableWithoutMovingTheCalendarAtAMonthOrYearEnd() {
        Calendar endOfMay = at(2026, 5, 31, 0);
        // On the last day of a month the name is still April to June, and the calendar keeps its
        // time.
        assertEquals("2026_04_to_2026_06",
                new TableRollingStrategy(TableRollingStrategy.MONTHLY, 3).getTableExtension(endOfMay));
        assertEquals(time(2026, 5, 31, 0), endOfMay.getTimeInMillis());

        // Tuesday 30 December 2025 and Friday 2 January 2026 are both in week 1 of 2026.
        TableRollingStrategy weekly = new TableRollingStrategy(TableRollingStrategy.WEEKLY, 2);
        // Under the US week rules, 30 December 2025 belongs to week 1 of 2026, so the name uses
        // the week's year 2026 rather than the calendar year 2025.
        for (Calendar weekOne : List.of(at(2025, 12, 30, 0), at(2026, 1, 2, 0))) {
            long before = weekOne.getTimeInMillis();
            assertEquals("2026_week_1_to_2026_week_3", weekly.getTableExtension(weekOne));
            assertEquals(before, weekOne.getTimeInMillis());
        }
        assertEquals("2026_week_1",
                new TableRollingStrategy(TableRollingStrategy.WEEKLY, 1).getTableExtension(at(2025, 12, 30, 0)));
    }

    @Test
    void listsTheTablesOfARange() {
        TableRollingStrategy daily = new TableRollingStrategy(TableRollingStrategy.DAILY, 1);
        // The range from 30 May to 1 June gives one name per day, including the first and the last
        // day. The string overload parses both ends with the given pattern and gives the same
        // list.
        List<String> expected = List.of("2026_05_30", "2026_05_31", "2026_06_01");
        assertEquals(expected, daily.getAllExtensions(time(2026, 5, 30, 10), time(2026, 6, 1, 8)));
        assertEquals(expected, daily.getAllExtension("yyyy-MM-dd HH:mm", "2026-05-30 10:00", "2026-06-01 08:00"));
        // 14:00 to 20:00 touches two 6-hour groups, and the second is named 18_to_24.
        assertEquals(List.of("2026_05_12_12_to_18", "2026_05_12_18_to_24"),
                new TableRollingStrategy(TableRollingStrategy.HOURLY, 6)
                        .getAllExtensions(time(2026, 5, 12, 14), time(2026, 5, 12, 20)));
    }

    @Test
    void listsEveryTableThatTheRangeTouches() {
        // Day 5 starts a new 5-day group, so a range that ends on 5 May touches 05_to_10 as well
        // as 01_to_05.
        assertEquals(List.of("2026_05_01_to_2026_05_05", "2026_05_05_to_2026_05_10"),
                new TableRollingStrategy(TableRollingStrategy.DAILY, 5)
                        .getAllExtensions(time(2026, 5, 3, 0), time(2026, 5, 5, 8)));
        // Sunday 8 March 2026 starts week 11.
        assertEquals(List.of("2026_week_11"), new TableRollingStrategy(TableRollingStrategy.WEEKLY, 1)
                .getAllExtensions(time(2026, 3, 8, 0), time(2026, 3, 10, 0)));
        // Groups restart on the first day of each month and in week 1 of each year.
        assertEquals(List.of("2026_04_28_to_2026_04_30", "2026_04_30_to_2026_04_30", "2026_05_01_to_2026_05_02",
                        "2026_05_02_to_2026_05_04"),
                new TableRollingStrategy(TableRollingStrategy.DAILY, 2)
                        .getAllExtensions(time(2026, 4, 28, 10), time(2026, 5, 3, 8)));
        // 24 December 2025 is week 52 of 2025, which is named as a group running to 2026 week 2.
        // Week 1 of 2026 then starts its own group, and week 2 starts the group named 2_to_4.
        assertEquals(List.of("2025_week_52_to_2026_week_2", "2026_week_1_to_2026_week_3",
                        "2026_week_2_to_2026_week_4"),
                new TableRollingStrategy(TableRollingStrategy.WEEKLY, 2)
                        .getAllExtensions(time(2025, 12, 24, 0), time(2026, 1, 8, 0)));
        // Every time has the one extension of an unknown rolling type.
        assertEquals(List.of(""), assertTimeoutPreemptively(Duration.ofSeconds(10),
                () -> new TableRollingStrategy(7, 1).getAllExtensions(time(2026, 5, 1, 0), time(2026, 6, 1, 0))));
    }

    @Test
    void boundsATable() {
        TableRollingStrategy hourly = new TableRollingStrategy(TableRollingStrategy.HOURLY, 5);
        // The bounds follow the text of the name even though the group size is 5: 20:00 on 16
        // December to 1 ms before midnight, so hour 24 means the start of the next day.
        assertEquals(time(2026, 12, 16, 20), hourly.minimumTimeForTable("2026_12_16_20_to_24"));
        assertEquals(time(2026, 12, 17, 0) - 1, hourly.maximumTimeForTable("2026_12_16_20_to_24"));

        TableRollingStrategy monthly = new TableRollingStrategy(TableRollingStrategy.MONTHLY, 5);
        // For months the end month is included in full, up to 1 ms before 1 January 2027.
        assertEquals(time(2026, 11, 1, 0), monthly.minimumTimeForTable("2026_11_to_2026_12"));
        assertEquals(time(2027, 1, 1, 0) - 1, monthly.maximumTimeForTable("2026_11_to_2026_12"));

        TableRollingStrategy weekly = new TableRollingStrategy(TableRollingStrategy.WEEKLY, 2);
        // Week 1 of 2027 starts on Sunday 27 December 2026.
        assertEquals(time(2026, 12, 20, 0), weekly.minimumTimeForTable("2026_week_52_to_2027_week_2"));
        // The start is Sunday 20 December, the first day of week 52 of 2026. The end is 1 ms
        // before Sunday 27 December, which starts week 1 of 2027.
        assertEquals(time(2026, 12, 27, 0) - 1, weekly.maximumTimeForTable("2026_week_52_to_2027_week_2"));

        TableRollingStrategy daily = new TableRollingStrategy(TableRollingStrategy.DAILY, 5);
        // For days the end day is exclusive: the bound stops 1 ms before the start of 15 May.
        assertEquals(time(2026, 5, 10, 0), daily.minimumTimeForTable("2026_05_10_to_2026_05_15"));
        assertEquals(time(2026, 5, 15, 0) - 1, daily.maximumTimeForTable("2026_05_10_to_2026_05_15"));
    }

    @Test
    void findsTheTablesThatExistInTimeOrder() throws Exception {
        DBManagerSMS manager = DBManagerSMS.getInstance();
        Connection connection = manager.getConnection();
        try (Statement statement = connection.createStatement()) {
            // The test creates rolling_2026_06_01 and rolling_2026_05_30 and drops
            // rolling_2026_05_31, so the range holds one day with no table.
            statement.execute("create table if not exists rolling_2026_06_01 (id int)");
            statement.execute("create table if not exists rolling_2026_05_30 (id int)");
            statement.execute("drop table if exists rolling_2026_05_31");

            TableRollingStrategy daily = new TableRollingStrategy(TableRollingStrategy.DAILY, 1);
            List<String> expected = List.of("rolling_2026_05_30", "rolling_2026_06_01");
            // Only tables that exist are returned, each with the prefix and an underscore, sorted
            // by time rather than by the order they were created. The wider string range gives the
            // same list only if no rolling_2026_05_29 or rolling_2026_06_02 table exists.
            assertEquals(expected, daily.getExistingTables(time(2026, 5, 30, 10), time(2026, 6, 1, 8),
                    statement, "rolling"));
            assertEquals(expected, daily.getExistingTables("yyyy-MM-dd", "2026-05-29", "2026-06-02",
                    statement, "rolling"));
        } finally {
            manager.freeConnection(connection);
        }
    }
}

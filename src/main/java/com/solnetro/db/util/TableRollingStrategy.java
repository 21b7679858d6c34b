/*
 * Maps times to table-name suffixes for tables that are split by month, week, day or hour, with
 * each table covering tableGenInterval of those units, and maps a suffix back to the first and
 * last millisecond it covers. getTableExtension picks a formatter by rolling type, and
 * getAllExtensions walks from the table that holds the start time up to the end time, listing each
 * suffix in time order. getExistingTables joins those suffixes to a base table name and keeps only
 * the names present in the current database schema. getTableExtension(long), getAllExtensions,
 * minimumTimeForTable and maximumTimeForTable all write to one shared Calendar, so each call
 * overwrites the position left by the one before.
 */
package com.solnetro.db.util;

import com.solnetro.utils.string.StringUtil;
import com.solnetro.utils.time.TimeFormatter;
import com.solnetro.utils.time.TimeParser;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;

public class TableRollingStrategy {

    /**
     * These patterns both write the extensions and parse them back in minimumTimeForTable, so
     * changing one changes how existing table names are read.
     */
    private static final String DATE_FORMAT = "yyyy_MM_dd";
    private static final String MONTH_FORMAT = "yyyy_MM";
    private static final String YEAR_FORMAT = "yyyy";

    /**
     * Rolling type codes; any other value gives the empty extension for every time.
     */
    public static final int MONTHLY = 0;
    public static final int WEEKLY = 1;
    public static final int DAILY = 2;
    public static final int HOURLY = 3;

    /**
     * Number of rolling units in one table; the weekly and daily steps divide by it and every step
     * advances by it, so it is expected to be at least 1.
     */
    private int tableGenInterval;
    private int rollingType;
    private final TimeFormatter formatter;
    /**
     * Scratch calendar shared by several public methods; its position after any call is whatever
     * that call last set.
     */
    private final Calendar calendar;
    /**
     * Created on first use by whichever parsing method runs first.
     */
    private TimeParser timeParser;

    public TableRollingStrategy(final int rollingType, final int tableGenInterval) {
        this.tableGenInterval = tableGenInterval;
        this.rollingType = rollingType;
        this.formatter = new TimeFormatter();
        this.calendar = Calendar.getInstance();
        this.timeParser = null;
    }

    public int getTableGenInterval() {
        return this.tableGenInterval;
    }

    public void setTableGenInterval(final int tableGenInterval) {
        this.tableGenInterval = tableGenInterval;
    }

    public int getRollingType() {
        return this.rollingType;
    }

    public void setRollingType(final int rollingType) {
        this.rollingType = rollingType;
    }

    /**
     * For intervals above 1 the monthly, weekly and daily formatters move the given calendar to
     * the group bounds and then set it back to its original field values.
     */
    public String getTableExtension(final Calendar calendar) {
        switch (getRollingType()) {
            case MONTHLY:
                return getMonthlyExtension(calendar);
            case WEEKLY:
                return getWeeklyExtension(calendar);
            case DAILY:
                return getDailyExtension(calendar);
            case HOURLY:
                return getHourlyExtension(calendar);

            default:
                return "";
        }
    }

    /**
     * Reuses the shared calendar, so its previous position is lost.
     */
    public String getTableExtension(final long timestamp) {
        this.calendar.setTimeInMillis(timestamp);
        return getTableExtension(this.calendar);
    }

    /**
     * The result is in time order with no repeats, and each suffix names one table.
     */
    public List<String> getAllExtensions(final long startTimestamp, final long endTimestamp) {
        final ArrayList<String> extensionList = new ArrayList<String>();

        this.calendar.setTimeInMillis(startTimestamp);
        final String firstExtension = getTableExtension(this.calendar);
        // Starts from the first moment of the table holding the start time, so stepping lands on
        // group starts; for example, daily with interval 5 and a start on day 7 begins on day 5.
        this.calendar.setTimeInMillis(minimumTimeForTable(firstExtension));

        // An end time earlier than the start can still list the start's own table, as long as the
        // end is not before that table's first moment.
        while (this.calendar.getTimeInMillis() <= endTimestamp) {
            extensionList.add(getTableExtension(this.calendar));
            switch (getRollingType()) {
                case MONTHLY:
                    this.calendar.add(Calendar.MONTH, getTableGenInterval());
                    break;
                case WEEKLY: {
                    final int weekYear = this.calendar.getWeekYear();
                    // Groups start at week 1 and at each multiple of the interval, and restart each
                    // year, so the step goes to the next multiple, or to week 1 of the next year.
                    this.calendar.setWeekDate(weekYear, (this.calendar.get(Calendar.WEEK_OF_YEAR)
                            / getTableGenInterval() + 1) * getTableGenInterval(),
                            this.calendar.get(Calendar.DAY_OF_WEEK));
                    // For example, with interval 2 at week 52 of a 52-week year, week 54 is asked
                    // for, which the lenient calendar turns into week 2 of the next year, so the
                    // step goes back to week 1.
                    if (this.calendar.getWeekYear() != weekYear) {
                        this.calendar.setWeekDate(this.calendar.getWeekYear(), 1,
                                this.calendar.get(Calendar.DAY_OF_WEEK));
                    }
                    break;
                }
                case DAILY: {
                    final int month = this.calendar.get(Calendar.MONTH);
                    // Groups start on day 1 and on each multiple of the interval, and restart each
                    // month, so the step goes to the next multiple, or to day 1 of the next month.
                    this.calendar.set(Calendar.DAY_OF_MONTH, (this.calendar.get(Calendar.DAY_OF_MONTH)
                            / getTableGenInterval() + 1) * getTableGenInterval());
                    // For example, with interval 5 on day 30, day 35 is asked for and rolls into
                    // the next month, so the day is reset to 1.
                    if (this.calendar.get(Calendar.MONTH) != month) {
                        this.calendar.set(Calendar.DAY_OF_MONTH, 1);
                    }
                    break;
                }
                case HOURLY:
                    // Adding hours crosses midnight on its own; for example, with interval 5, hour
                    // 20 steps to hour 1 of the next day, which lies in that day's first group.
                    this.calendar.add(Calendar.HOUR_OF_DAY, getTableGenInterval());
                    break;
                default:
                    // Every time has the same extension, so the one already listed is the only one.
                    return extensionList;
            }
        }
        return extensionList;
    }

    /**
     * Parses both times with the same caller-given pattern and lists the extensions between them.
     */
    public List<String> getAllExtension(final String dateFormat, final String startTime, final String endTime) {
        if (this.timeParser == null) {
            this.timeParser = new TimeParser();
        }
        return getAllExtensions(this.timeParser.getLongTime(startTime, dateFormat),
                this.timeParser.getLongTime(endTime, dateFormat));
    }

    /**
     * Returns the full names "baseTable_extension" that exist in the current schema, in the time
     * order of the extensions.
     */
    public List<String> getExistingTables(final long startTimestamp, final long endTimestamp,
                                          final Statement statement, final String baseTable) throws SQLException {
        final List<String> extensionList = getAllExtensions(startTimestamp, endTimestamp);
        final StringBuilder allTables = new StringBuilder();
        // escaped for use inside a quoted SQL string literal
        final String quotedBaseTable = baseTable == null ? null
                : baseTable.replace("\\", "\\\\").replace("'", "''");

        for (final String extension : extensionList) {
            if (allTables.length() > 0) {
                allTables.append(",");
            }
            // A null base table is appended as the text null, which matches the name built from it
            // further down.
            allTables.append('\'').append(quotedBaseTable).append('_').append(extension).append('\'');
        }

        // DATABASE() limits the match to the schema the statement's connection is using.
        final String query = "SELECT `TABLE_NAME` FROM `information_schema`.`tables` WHERE `TABLE_SCHEMA` = " +
                "(SELECT DATABASE()) AND `TABLE_NAME` IN (" + allTables + ");";
        final ResultSet resultSet = statement.executeQuery(query);
        final HashSet<String> tableNames = new HashSet<String>();

        // The set only tests membership, so the order in which the rows arrive does not matter.
        while (resultSet.next()) {
            tableNames.add(resultSet.getString("TABLE_NAME"));
        }

        final ArrayList<String> sortedTableNames = new ArrayList<String>();

        // The extension list sets the order of the result, which keeps the tables in time order.
        for (final String extension : extensionList) {
            final String table = baseTable + "_" + extension;
            if (tableNames.contains(table)) {
                sortedTableNames.add(table);
            }
        }

        return sortedTableNames;
    }

    /**
     * Text-time form of getExistingTables, with both times parsed using dateFormat.
     */
    public List<String> getExistingTables(final String dateFormat, final String startTime, final String endTime,
                                          final Statement statement, final String baseTable) throws SQLException {
        if (this.timeParser == null) {
            this.timeParser = new TimeParser();
        }
        return getExistingTables(this.timeParser.getLongTime(startTime, dateFormat),
                this.timeParser.getLongTime(endTime, dateFormat), statement, baseTable);
    }

    /**
     * With interval 3 and May (month index 4), the group starts at index 3 and ends before 6,
     * giving "2021_04_to_2021_06"; with interval 1 it is just "2021_05".
     */
    private String getMonthlyExtension(final Calendar calendar) {
        String extension;
        if (getTableGenInterval() > 1) {
            final int monthOfYear = calendar.get(Calendar.MONTH);
            final int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
            int startMonth = (monthOfYear / getTableGenInterval()) * getTableGenInterval();
            int endMonth = startMonth + getTableGenInterval();
            // The last group of a year is cut short; with interval 5 and index 11, the start is 10
            // and the end becomes 12, giving "2021_11_to_2021_12".
            if (endMonth > 11) {
                endMonth = 12;
            }
            // Day 1 is in every month, so setting a shorter month cannot roll over into the next.
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            calendar.set(Calendar.MONTH, startMonth);
            extension = this.formatter.getFormattedTime(calendar, MONTH_FORMAT);
            // endMonth is one past the last month of the group, so the label shows endMonth - 1.
            calendar.set(Calendar.MONTH, endMonth - 1);
            extension += ("_to_" + this.formatter.getFormattedTime(calendar, MONTH_FORMAT));
            // Restores the caller's month and day, because the calendar passed in is modified to
            // format the bounds.
            calendar.set(Calendar.MONTH, monthOfYear);
            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        } else {
            extension = this.formatter.getFormattedTime(calendar, MONTH_FORMAT);
        }
        return extension;
    }

    /**
     * With interval 2, week 1 gives start 0, shown as week 1, so its label is
     * "2021_week_1_to_2021_week_3"; weeks 2 and 3 both give "2021_week_2_to_2021_week_4".
     */
    private String getWeeklyExtension(final Calendar calendar) {
        String extension;
        if (getTableGenInterval() > 1) {
            final int weekOfYear = calendar.get(Calendar.WEEK_OF_YEAR);
            // Weeks are numbered in the week-based year, in which the last days of December can
            // be in week 1 of the next year.
            final int weekYear = calendar.getWeekYear();
            final int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
            int startWeek = (weekOfYear / getTableGenInterval()) * getTableGenInterval();
            // Weeks start at 1, so the first group yields 0 and is shown as week 1.
            calendar.setWeekDate(weekYear, (startWeek == 0) ? 1 : startWeek, dayOfWeek);
            extension = calendar.getWeekYear() + "_week_" + calendar.get(Calendar.WEEK_OF_YEAR);
            // The end label is the start week plus the interval, so near the end of a week-based
            // year it can name the next year.
            calendar.add(Calendar.WEEK_OF_YEAR, getTableGenInterval());
            extension += ("_to_" + calendar.getWeekYear() + "_week_" + calendar.get(Calendar.WEEK_OF_YEAR));
            // Restores the caller's week in its own week-based year, which the add may have moved.
            calendar.setWeekDate(weekYear, weekOfYear, dayOfWeek);
        } else {
            extension = calendar.getWeekYear() + "_week_" + calendar.get(Calendar.WEEK_OF_YEAR);
        }
        return extension;
    }

    /**
     * With interval 5, day 7 gives "2021_03_05_to_2021_03_10" and day 3 gives
     * "2021_03_01_to_2021_03_05"; the end is capped at the month's last day.
     */
    private String getDailyExtension(final Calendar calendar) {
        String extension;
        if (getTableGenInterval() > 1) {
            final int dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
            int startDay = (dayOfMonth / getTableGenInterval()) * getTableGenInterval();
            // Read before the day is changed, so it is the length of the month being labelled.
            final int maxDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
            int endDay = startDay + getTableGenInterval();
            if (endDay > maxDay) {
                endDay = maxDay;
            }
            calendar.set(Calendar.DAY_OF_MONTH, (startDay == 0) ? 1 : startDay);
            extension = this.formatter.getFormattedTime(calendar, DATE_FORMAT);
            calendar.set(Calendar.DAY_OF_MONTH, endDay);
            extension += ("_to_" + this.formatter.getFormattedTime(calendar, DATE_FORMAT));
            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        } else {
            extension = this.formatter.getFormattedTime(calendar, DATE_FORMAT);
        }
        return extension;
    }

    /**
     * With interval 6 at hour 14 the extension is "2021_03_05_12_to_18"; hours are written without
     * zero padding, and the end is capped at 24.
     */
    private String getHourlyExtension(final Calendar calendar) {
        final String extension;
        if (getTableGenInterval() > 1) {
            final int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
            int startHour = (hourOfDay / getTableGenInterval()) * getTableGenInterval();
            int endHour = startHour + getTableGenInterval();
            if (endHour > 24) {
                endHour = 24;
            }
            extension = this.formatter.getFormattedTime(calendar, DATE_FORMAT) + "_" + startHour + "_to_" + endHour;
        } else {
            extension = this.formatter.getFormattedTime(calendar, DATE_FORMAT) + "_" + calendar
                    .get(Calendar.HOUR_OF_DAY);
        }
        return extension;
    }

    /**
     * Moves the shared calendar to the first moment of the table with this extension and returns
     * it in milliseconds; an unknown rolling type leaves the calendar as it was.
     */
    public long minimumTimeForTable(final String tableExtension) {
        if (this.timeParser == null) {
            this.timeParser = new TimeParser();
        }
        switch (getRollingType()) {
            case MONTHLY:
                this.timeParser.setTimeInCalendar(this.calendar, tableExtension, MONTH_FORMAT);
                break;
            case WEEKLY:
                // The week-based extension starts with the year, so that part sets the year.
                this.timeParser.setTimeInCalendar(this.calendar, tableExtension, YEAR_FORMAT);
                // week number follows the "_week_" part after the year
                final int startWeek = StringUtil.parseInteger(tableExtension, YEAR_FORMAT.length() + 6);
                this.calendar.set(Calendar.WEEK_OF_YEAR, startWeek);
                // The table starts on the first day of that week.
                this.calendar.set(Calendar.DAY_OF_WEEK, this.calendar.getFirstDayOfWeek());
                break;
            case DAILY:
                this.timeParser.setTimeInCalendar(this.calendar, tableExtension, DATE_FORMAT);
                break;
            case HOURLY:
                this.timeParser.setTimeInCalendar(this.calendar, tableExtension, DATE_FORMAT);
                // Index 11 is just past "yyyy_MM_dd_", where the start hour begins.
                final int startHour = StringUtil.parseInteger(tableExtension, DATE_FORMAT.length() + 1);
                this.calendar.set(Calendar.HOUR_OF_DAY, startHour);
                break;
        }
        return this.calendar.getTimeInMillis();
    }

    /**
     * Finds the start of the next table and returns one millisecond before it, so the result is
     * the last millisecond this table covers.
     */
    public long maximumTimeForTable(final String tableExtension) {
        minimumTimeForTable(tableExtension);

        switch (getRollingType()) {
            case MONTHLY: {
                final int oldValue = this.calendar.get(Calendar.YEAR);
                this.calendar.add(Calendar.MONTH, getTableGenInterval());
                final int newValue = this.calendar.get(Calendar.YEAR);

                // A group may not reach past the end of a year; for example, starting in November
                // with interval 5 lands in April of the next year, so the time is set to January 1
                // of that year.
                if (oldValue != newValue) {
                    // clear resets every field, so only the year is left and the time becomes the
                    // first moment of that year.
                    this.calendar.clear();
                    this.calendar.set(Calendar.YEAR, newValue);
                }
                break;
            }
            case WEEKLY: {
                final int oldValue = this.calendar.getWeekYear();
                this.calendar.add(Calendar.WEEK_OF_YEAR, getTableGenInterval());
                final int newValue = this.calendar.getWeekYear();

                // Weeks are numbered in the week-based year, which starts with the first day of
                // its week 1.
                if (oldValue != newValue) {
                    // The group is cut at the end of its week-based year, so the next table starts
                    // on the first day of week 1.
                    this.calendar.setWeekDate(newValue, 1, this.calendar.getFirstDayOfWeek());
                }
                break;
            }
            case DAILY: {
                final int oldValue = this.calendar.get(Calendar.MONTH);
                this.calendar.add(Calendar.DAY_OF_MONTH, getTableGenInterval());
                final int newValue = this.calendar.get(Calendar.MONTH);

                // For example, starting on March 30 with interval 5 lands on April 4, which is
                // moved back to April 1, so the table ends on March 31.
                if (oldValue != newValue) {
                    this.calendar.set(Calendar.DAY_OF_MONTH, 1);
                }
                break;
            }
            case HOURLY: {
                final int oldValue = this.calendar.get(Calendar.DAY_OF_MONTH);
                this.calendar.add(Calendar.HOUR_OF_DAY, getTableGenInterval());
                final int newValue = this.calendar.get(Calendar.DAY_OF_MONTH);

                // For example, starting at hour 20 with interval 5 lands at hour 1 of the next
                // day, which is moved to midnight.
                if (oldValue != newValue) {
                    this.calendar.set(Calendar.HOUR_OF_DAY, 0);
                }
                break;
            }
        }
        return this.calendar.getTimeInMillis() - 1;
    }
}

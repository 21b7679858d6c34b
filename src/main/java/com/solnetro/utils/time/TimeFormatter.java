package com.solnetro.utils.time;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Formats the time of a Calendar with a SimpleDateFormat pattern.
 */
public class TimeFormatter
{
	public String getFormattedTime(Calendar calendar, String format)
	{
		return new SimpleDateFormat(format).format(calendar.getTime());
	}
}

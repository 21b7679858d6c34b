package com.solnetro.utils.time;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Reads a time from the head of a text with a SimpleDateFormat pattern; the rest of the text is
 * ignored.
 */
public class TimeParser
{
	public long getLongTime(String time, String format)
	{
		try
		{
			return new SimpleDateFormat(format).parse(time).getTime();
		}
		catch (ParseException e)
		{
			throw new IllegalArgumentException("Cannot read " + time + " as " + format, e);
		}
	}

	public void setTimeInCalendar(Calendar calendar, String time, String format)
	{
		calendar.setTimeInMillis(getLongTime(time, format));
	}
}

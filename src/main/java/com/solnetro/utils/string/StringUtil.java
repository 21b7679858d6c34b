package com.solnetro.utils.string;

public class StringUtil
{
	/**
	 * Returns the whole number whose digits begin at offset and run to the first non-digit.
	 */
	public static int parseInteger(String text, int offset)
	{
		int end = offset;
		while (end < text.length() && Character.isDigit(text.charAt(end)))
			end++;
		return Integer.parseInt(text.substring(offset, end));
	}
}

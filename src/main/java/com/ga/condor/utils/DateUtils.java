/*
 * Formats a date with a SimpleDateFormat pattern in the JVM's default time zone.
 */
package com.ga.condor.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

	public static final String STANDARD_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	public static String dateToString(Date date, String format) {
		return new SimpleDateFormat(format).format(date);
	}
}

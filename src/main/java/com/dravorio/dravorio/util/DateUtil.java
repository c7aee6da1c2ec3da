/*
 * Static helpers that turn Date values and millisecond timestamps into date or date-time text and
 * back, using the default locale and time zone.
 */
package com.dravorio.dravorio.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class DateUtil {
	public static String formatDateTime(Date time) {
		return String.format(Locale.getDefault(), "%tF %tT", time, time);
	}

	public static String formatDate(Date date) {
		return String.format("%tF", date);
	}

	/**
	 * Expects yyyy-MM-dd HH:mm:ss; any parse failure, including null input, returns the current
	 * time instead of throwing.
	 */
	public static Date parseDateTime(String str) {
		Date date;
		try {
			date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(str);
		} catch (Exception e) {
			date = new Date();
		}
		return date;
	}

	/**
	 * Two times count as the same day when their yyyy-MM-dd strings match in the default time
	 * zone.
	 */
	public static boolean isSameDay(Date oneTime, Date anotherTime) {
		String oneDay = formatDate(oneTime);
		String anotherDay = formatDate(anotherTime);
		return oneDay.equals(anotherDay);
	}

	public static String formatDay(long time) {
		Date date = new Date(time);
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTime(date);
		SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd");
		return s.format(calendar.getTime());
	}

	public static String formatDuration(long duration) {
		// Works in whole seconds, and the sum recombines them: 3725000 ms gives 5 + 2*60 + 1*3600
		// = "3725".
		duration = duration / (1000);
		return String.valueOf(duration % 60 + (duration / 60 % 60) * 60
				+ (duration / 3600) * 3600);
	}
}

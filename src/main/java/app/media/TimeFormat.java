/*
 * Turns a time in milliseconds into a zero-padded "mm:ss" or "hh:mm:ss" string, chosen by the
 * given pattern.
 */
package app.media;

import android.annotation.SuppressLint;

@SuppressLint("DefaultLocale")
public class TimeFormat {

	public static String formatTime(int time, String pattern) {

		String formattedTime = null;

		int seconds = time / 1000; // milliseconds to seconds
		int minutes = seconds / 60;
		int hours = minutes / 60;

		seconds = seconds % 60;
		minutes = minutes % 60;

		if (pattern == null) {
			throw new NullPointerException("type == null");
		}

		// For example, 3,725,000 ms gives "02:05" with "00:00" (the hour is dropped) and
		// "01:02:05" with "00:00:00". Any other pattern returns null.
		if (pattern.equals("00:00")) {
			formattedTime = String.format("%02d:%02d", minutes, seconds);
		}
		if (pattern.equals("00:00:00")) {
			formattedTime = String.format("%02d:%02d:%02d", hours, minutes, seconds);
		}

		return formattedTime;
	}

}

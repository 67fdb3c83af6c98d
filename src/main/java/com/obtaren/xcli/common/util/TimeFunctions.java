/*
 * Formats the current local time with a SimpleDateFormat pattern, using the full date-and-time
 * pattern unless the caller passes another, such as one of the two shorter constants.
 */
package com.obtaren.xcli.common.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class TimeFunctions {

	public static final String FULL_DATE_AND_TIME_FORMAT = "dd/MM/yy HH:mm:ss";
	public static final String ONLY_DATE_FORMAT = "dd/MM/yy";
	public static final String ONLY_TIME_FORMAT = "HH:mm:ss";

	public static String getTime() {
		return getTime(FULL_DATE_AND_TIME_FORMAT);
	}

	public static String getTime(String fotmat) {
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat(fotmat);
		return sdf.format(cal.getTime());
	}

}

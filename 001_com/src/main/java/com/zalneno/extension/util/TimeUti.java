/*
 * Static helpers that parse two date-time strings and give their absolute difference, either as a
 * check against a limit or in seconds, and format the current time with milliseconds. Each call
 * makes its own SimpleDateFormat.
 */
package com.zalneno.extension.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUti {
	private static String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
	private static String DATE_TIME_FORMAT_IN_MILL = "yyyy-MM-dd HH:mm:ss:SSS";
	/**
	 * Both strings must match "yyyy-MM-dd HH:mm:ss" or ParseException is thrown; time is in
	 * milliseconds.
	 */
	public static boolean compare(String dateA, String dateB, long time) throws ParseException {
		DateFormat df = new SimpleDateFormat(DATE_TIME_FORMAT);
	  //毫秒ms
	  long diff = Math.abs(df.parse(dateA).getTime() -
		        df.parse(dateB).getTime());
	  // Strictly greater: in main, 21 s versus 25 s differ by 4,000 ms, above 3,000, so true.
	  if (diff > time) {
		  return true;
	  }
	  else return false;
	}
	public static String getTime(String dateA, String dateB) throws ParseException {
		DateFormat df = new SimpleDateFormat(DATE_TIME_FORMAT);
	  //毫秒ms
	  long diff = Math.abs(df.parse(dateA).getTime() -
		        df.parse(dateB).getTime());
	  // Milliseconds divided by 1000 as a double, e.g. 4,000 gives "4.0".
	  return String.valueOf((double)diff/1000);
	}
	
	public static String getCurTime() {
		  SimpleDateFormat sdFormat = new SimpleDateFormat(DATE_TIME_FORMAT_IN_MILL);
		  Date currentTime = new Date();
		  return sdFormat.format(currentTime);
	}
	
	/**
	 * Milliseconds follow a ':' here; in main, ":001" versus ":901" differ by 900 ms, giving
	 * "0.9".
	 */
	public static String getTimeinMill(String dateA, String dateB) throws ParseException {
		DateFormat df = new SimpleDateFormat(DATE_TIME_FORMAT_IN_MILL);
	  //毫秒ms
	  long diff = Math.abs(df.parse(dateA).getTime() -
		        df.parse(dateB).getTime());
	  return String.valueOf((double)diff/1000);
	}
	
	public static void main(String[] args) {
		try {
			boolean isExceed = TimeUti.compare("2010-01-05 22:22:21", "2010-01-05 22:22:25", 1000 * 3);
			System.out.println("两个时间相比, 是否相差超过3秒：" + isExceed);
			String time = TimeUti.getTime("2010-01-05 22:22:21", "2010-01-05 22:22:25");
			System.out.println("两个时间相比, 时间差：" + time);
			System.out.println("dangqian" +getCurTime());
			
			String timemill= TimeUti.getTimeinMill("2010-01-05 22:22:21:001", "2010-01-05 22:22:21:901");
			System.out.println("两个时间相比, 时间差：" + timemill);
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}
}

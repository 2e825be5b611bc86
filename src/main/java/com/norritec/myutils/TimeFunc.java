package com.norritec.myutils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Timestamps are Unix seconds; dates are read in the device's time zone.
 */
public class TimeFunc {

	/**
	 * Same rule as StringFunc.generateId: prefix, a random 0 to 999, then Unix seconds.
	 */
	public static String generateId(String prefix) {
		return StringFunc.generateId(prefix);
	}
	
	/**
	 * Prefix, Unix milliseconds, then a random 0 to 999999, so two ids made in the same second
	 * differ more surely than with generateId.
	 */
	public static String generateUxid(String prefix) {
		return prefix+System.currentTimeMillis()+StringFunc.getRandomNumber(6);
	}
	
	public static int getTimestamp() {
		return (int) (System.currentTimeMillis() / 1000L);
	}
	
	/**
	 * Two digits, "07".
	 */
	public static String getDay(int timestamp) {
		return format("dd",timestamp);
	}
	
	/**
	 * Two digits, "03".
	 */
	public static String getMonth(int timestamp) {
		return format("MM",timestamp);
	}
	
	/**
	 * Four digits, "2024".
	 */
	public static String getYear(int timestamp) {
		return format("yyyy",timestamp);
	}
	
	/**
	 * "07-03-2024 14:05", day first as in AppDir's file dates.
	 */
	public static String getDateTime(int timestamp) {
		return format("dd-MM-yyyy HH:mm",timestamp);
	}
	
	private static String format(String pattern,int timestamp) {
		return new SimpleDateFormat(pattern,Locale.US).format(new Date(timestamp * 1000L));
	}
}

package com.belmenia.sdk;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Utility class for formatting and parsing dates in API.
 */
class DateFormat {
	
	/**
	 * One static formatter is shared by every DateFormat instance. Its zone is UTC, so output ends
	 * in "+0000".
	 */
	private static SimpleDateFormat dateFormat;
	
	static {
        dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

	}

	/**
	 * A null input throws NullPointerException, and one shorter than three characters throws
	 * StringIndexOutOfBoundsException.
	 */
	public Date parse(String date) throws ParseException {
		String readyToParseDate = date;
		// Drop the colon in a "+hh:mm" zone offset so the pattern's Z can read it
		if(':' == date.charAt(date.length()-3)) {
			StringBuilder modifiableDate = new StringBuilder(date);
			modifiableDate.deleteCharAt(date.length()-3);
			readyToParseDate = modifiableDate.toString();
		}
		return dateFormat.parse(readyToParseDate);
	}
	
	public String format(Date date) {
		return dateFormat.format(date);
	}
}

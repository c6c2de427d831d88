package com.qualevik.identityx.api.util;

import com.qualevik.identityx.api.platform.Device;

import java.util.Date;

/**
 * String manipulation helper class
 */

public class Strings {

	public static Date getDateFromString(String s) throws Exception { return Device.parseDateString(s); }

	/**
	 * Pads with leading zeros: (7,2) gives "07", while (123,2) stays "123".
	 */
	public static String getStringWithMinDigits(int num, int minDigits) {
		String numStr = String.valueOf(num);
		int currentDigits = numStr.length();
		if (currentDigits < minDigits) {
			String zeroStr = "";
			for (int i=currentDigits; i<minDigits; i++) {
				zeroStr += '0';
			}
			return zeroStr+numStr;
		}
		return numStr;
	}

	/**
	 * Only hours and minutes are kept, and seconds are always "00". For example, 5,430,000 ms is 1
	 * h with 1,830,000 left over, which is 30 min, giving "1:30:00".
	 */
	public static String getTimeString(int millis) {
		int remainder;
		int numHrs = millis / (60 * 60 * 1000);
		remainder = millis % (60 * 60 * 1000);
		int numMin = Math.abs(remainder / (60 * 1000));
		return numHrs + ":" + getStringWithMinDigits(numMin, 2) + ":" + "00";
	}

	/**
	 * The duration is in seconds. For example, 75.25 gives 1 min, 15 s and 250 ms, so
	 * "00:01:15.250". The hour field is always "00", and minutes may exceed 59. It is rounded to
	 * whole milliseconds first, so 59.9997 gives "00:01:00.000".
	 */
	public static String getTimeString(Double duration) {
		if (duration != null) {
			double seconds = Math.floor(duration.doubleValue() * 1000 + 0.5) / 1000;
			int numMin = (int)Math.floor(seconds / 60);
			int numSec = (int)(seconds - numMin * 60);
			int numMillis = (int)Math.floor((seconds - numMin * 60 - numSec) * 1000 + 0.5);
			return "00:"+getStringWithMinDigits(numMin,2)+":"+getStringWithMinDigits(numSec,2)+"."+getStringWithMinDigits(numMillis,3);
		} else {
			return "00:00:00.000";
		}
	}

	/**
	 * Converts a string containing an arbitrary number to a double value.
	 * @param s The number in string format
	 * @return The number as a double
	 */
	public static double doubleValue(String s) {
		try {
			// Null and unparsable input both give 0, so a 0 result cannot tell them apart.
			if (s == null) return 0;
			return Double.parseDouble(s);
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Converts a string containing an arbitrary number to a integer value.
	 * @param s The number in string format
	 * @return The number as a integer
	 */
	public static int intValue(String s) {
		try {
			if (s == null) return 0;
			return Integer.parseInt(s);
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Converts a string to a boolean value: true if it starts with "t"
	 * (ignoring case) or holds a positive integer.
	 * @param s The value in string format
	 * @return The value as a boolean
	 */
	public static boolean booleanValue(String s) {
		if (s != null) {
			String val = s.toLowerCase();
			// Anything starting with "t" counts, including "test". "1" is true, while "0", "-1"
			// and "1.5" are false because intValue yields 0 for them.
			if (val.startsWith("t")) {
				return true;
			} else if (intValue(s) > 0) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Converts a string containing an arbitrary number to a long value.
	 * @param s The number in string format
	 * @return The number as a long
	 */
	public static long longValue(String s) {
		long value = 0;
		try {
			if (s != null) {
				value = Long.parseLong(s);
			}
		} catch (Exception e) {}
		return value;
	}

	/**
	 * Splits a string given a delimiter.
	 * @param s The string to split
	 * @param delim The delimiter
	 * @return The tokenised array
	 */
	public static String[] split(String s, String delim) {
		if (s == null) return null;
		if (delim.length() == 0 || delim == null) return null;

		// First, strip a leading delimiter and make sure there is a trailing one
		if (s.startsWith(delim)) s = s.substring(delim.length());
		if (!s.endsWith(delim)) s = s+delim;

		// Second, calculate the token amount
		int numTokens = 0;
		int i = 0;
		// This counting pass advances exactly as the extraction pass does, so the array size
		// matches.
		while ((i = s.indexOf(delim, i)) != -1) {
			numTokens++;
			i += delim.length();
		}

		// Third, get the tokens
		String[] tokens = new String[numTokens];
		int start = 0;
		int j = 0;
		while ((i = s.indexOf(delim, start)) != -1) {
			tokens[j] = s.substring(start, i);
			start = i + delim.length();
			j++;
		}

		return tokens;
	}

	/**
	 * Replaces a part of string (literal) with another one.
	 * @param s The string to process
	 * @param find The string to replace
	 * @param replace The replacement string
	 * @return The replaced string
	 */
	public static String replace(String s, String find, String replace) {
		StringBuffer sbuf = new StringBuffer();
		int pos = 0;
		int i = 0;
		// Scanning resumes past each match in the original string, so replacements are never
		// rescanned. For example, ("aaa","aa","b") gives "ba".
		while ((i = s.indexOf(find, pos)) >= 0) {
			sbuf.append(s.substring(pos, i));
			sbuf.append(replace);
			pos = i + find.length();
		}
		sbuf.append(s.substring(pos));
		return sbuf.toString();
	}

}

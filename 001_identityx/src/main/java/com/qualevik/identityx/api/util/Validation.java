/*
 * Static format checks for user input strings, each returning false for null or empty input rather
 * than throwing.
 */
package com.qualevik.identityx.api.util;

/**
 * Validation helper class
 */

public class Validation {

	public static boolean isValidUserID(String userID) {
		if (userID != null && userID.length() != 0) {
			char[] chars = userID.toCharArray();
			for (int i=0; i<chars.length; i++) {
				// The case tests are Unicode-aware, so cased letters from any script pass, not
				// just ASCII.
				boolean validChar = Character.isUpperCase(chars[i]) || Character.isLowerCase(chars[i]) || Character.isDigit(chars[i]) || chars[i] == '@' || chars[i] == '.' || chars[i] == '-' || chars[i] == '_';
				if (!validChar) {
					return false;
				}
			}
		} else {
			return false;
		}
		return true;
	}

	public static boolean isValidPINLength(String pin) {
		if (pin != null && pin.length() >= 4 && pin.length() <= 8) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Needs 4 to 8 characters, all digits: "0123" passes, while "12a4" and "123" fail.
	 */
	public static boolean isValidPIN(String pin) {
		// check length
		if (!isValidPINLength(pin)) {
			return false;
		}
		// check numeric
		char[] chars = pin.toCharArray();
		for (int i=0; i<chars.length; i++) {
			boolean validChar = Character.isDigit(chars[i]);
			if (!validChar) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Any non-empty string is accepted; its content is not checked.
	 */
	public static boolean isValidSponsorCode(String sponsorCode) {
		if (sponsorCode != null && sponsorCode.length() != 0) {
			return true;
		}
		return false;
	}

	public static boolean isValidEmailAddress(String email) {
		if (email == null) {
			return false;
		} else {
			int n = email.indexOf('@');
			if (n > 0) {
				n = email.indexOf('.', n);
				if (n > 0) {
					return true;
				}
			}
		}
		return false;
	}

	public static boolean isValidSID(String sid) {
		// Exactly seven characters: a cased letter followed by six digits, such as "A123456".
		if (sid != null && sid.length() == 7) {
			// check first character
			char[] chars = sid.toCharArray();
			boolean validChar = Character.isUpperCase(chars[0]) || Character.isLowerCase(chars[0]);
			if (!validChar) {
				return false;
			}
			// remaining characters
			for (int i=1; i<chars.length; i++) {
				validChar = Character.isDigit(chars[i]);
				if (!validChar) {
					return false;
				}
			}
		} else {
			return false;
		}
		return true;
	}

	public static boolean isValidToken(String token) {
		if (token != null && token.length() != 0) {
			char[] chars = token.toCharArray();
			for (int i=0; i<chars.length; i++) {
				// Character.isLetter accepts any Unicode letter, including letters without case.
				boolean validChar = Character.isDigit(chars[i]) || Character.isLetter(chars[i]);
				if (!validChar) {
					return false;
				}
			}
		} else {
			return false;
		}
		return true;
	}

}

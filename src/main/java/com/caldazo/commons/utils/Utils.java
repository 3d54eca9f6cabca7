/*
 * Small string helpers: random strings drawn from digits or from digits and letters, and a
 * null-to-empty mapping used by DeviceUtils.
 */
package com.caldazo.commons.utils;

import java.util.Random;

public final class Utils {

	private static final String DIGITS = "0123456789";
	private static final String CHARS = DIGITS + "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
	private static final Random RANDOM = new Random();

	private Utils() {
	}

	/**
	 * A random string of the given length, of digits only when digitsOnly is true, else of
	 * letters and digits.
	 */
	public static String genRandom(int length, boolean digitsOnly) {
		String chars = digitsOnly ? DIGITS : CHARS;
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			// Each position draws independently from 10 or 62 characters, so 4 digits-only
			// characters give one of 10000 strings. Length 0 gives an empty string.
			sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
		}
		return sb.toString();
	}

	/** "" for null, else the string itself. */
	public static String blank(String s) {
		return s == null ? "" : s;
	}
}

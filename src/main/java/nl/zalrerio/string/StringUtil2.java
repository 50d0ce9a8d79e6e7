/*
 * Builds random strings from 62 ASCII letters and digits, drawn through one unseeded
 * java.util.Random shared by all calls.
 */
package nl.zalrerio.string;

import java.util.Random;

public final class StringUtil2 {

	private static final String CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
	private static final Random random = new Random();

	private StringUtil2() {
	}

	/**
	 * Returns <code>n</code> random letters and digits.
	 */
	public static String getRandomString(int n) {
		// An n of zero gives an empty string; a negative n throws NegativeArraySizeException.
		char chars[] = new char[n];
		for (int i = 0; i < n; i++) {
			chars[i] = CHARS.charAt(random.nextInt(CHARS.length()));
		}
		return new String(chars);
	}

}

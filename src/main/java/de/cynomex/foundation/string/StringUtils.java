/*
 * Null-tolerant string checks and a null-to-empty conversion, all static and without state.
 */
package de.cynomex.foundation.string;

public class StringUtils {

	/**
	 * @param value
	 *            string to check
	 * @return true if the string is null or ""
	 */
	public static boolean isNullOrEmpty(final String value) {
		return value == null || value.isEmpty();
	}

	/**
	 * @param value
	 *            string to check
	 * @return true if the string is null, "" or holds only whitespace
	 */
	public static boolean isNullOrEmptyTrimmed(final String value) {
		// trim() strips every character up to U+0020, so a value holding only tabs or line breaks
		// such as " \t\n" also counts as empty.
		return value == null || value.trim().isEmpty();
	}

	/**
	 * @param value
	 *            string
	 * @return "" for null, else the string unchanged
	 */
	public static String nullToEmptyString(final String value) {
		return value == null ? "" : value;
	}
}

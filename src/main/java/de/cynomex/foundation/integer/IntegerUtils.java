package de.cynomex.foundation.integer;

import de.cynomex.foundation.string.StringUtils;

/**
 * 
 * Some utility methods for Integers
 *
 */
public final class IntegerUtils {

	
	
	/**
	 * Parse a String as an Integer
	 * 
	 * @param str
	 *            String to parse to an Integer
	 * @param defaultValue
	 *            default value (if the String cannot be converted)
	 * @return Integer (the default value if the String is null, empty or cannot be converted)
	 */
	public static Integer convertStringToInteger(final String str, final int defaultValue) {
		// Null and empty input both yield the default without attempting a parse.
		if (StringUtils.isNullOrEmpty(str)) {
			return defaultValue;
		}
		try {
			return Integer.valueOf(str);
		} catch (final NumberFormatException e) {
			// Any unparsable text falls back to the default, including values outside int range
			// such as "3000000000" and text with spaces.
			return defaultValue;
		}

	}

	private IntegerUtils() {
		super();

	}

}

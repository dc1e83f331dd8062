package de.cynomex.foundation.string;

public class SimpleStringTemplate {

	/**
	 * Formats a String with parameters (placeholder is %s)
	 * 
	 * @param template
	 *            Template
	 * @param parameter
	 *            parameters (if there are more %s than parameters the last
	 *            parameter is used for the remaining placeholders)
	 * @return formated string
	 */
	public static String format(final String template, final String... parameter) {
		final StringBuilder builder = new StringBuilder();
		int index = 0;
		int pos = template.indexOf("%s");
		int oldpos = 0;
		// With no parameters the template is returned unchanged, %s included. A null template
		// throws.
		while ((pos != -1) && (parameter.length > 0)) {
			builder.append(template.substring(oldpos, pos));
			builder.append(parameter[index]);
			// The index stops at the last parameter, which then fills all remaining placeholders,
			// e.g. format("%s-%s-%s", "a", "b") gives "a-b-b".
			if (index + 1 < parameter.length) {
				index++;
			}
			// Resumes after the placeholder, so inserted text is never rescanned.
			oldpos = pos + 2;
			pos = template.indexOf("%s", oldpos);

		}
		builder.append(template.substring(oldpos));
		return builder.toString();

	}

	/**
	 * Formats a String with parameters (placeholder is {x} where x is the
	 * number of the parameter starting with 0)
	 * 
	 * @param template
	 *            Template
	 * @param parameter
	 *            parameters
	 * @return formated string
	 */
	public static String formatn(String template, final String... parameter) {
		// Each pass works on the output of earlier passes. A "{1}" inserted by parameter 0 is
		// therefore replaced by the pass for index 1.
		for (int index = 0; index < parameter.length; index++) {
			final StringBuilder builder = new StringBuilder();
			final String searchString = "{" + index + "}";
			int pos = template.indexOf(searchString);
			int oldpos = 0;
			while (pos != -1) {
				builder.append(template.substring(oldpos, pos));
				builder.append(parameter[index]);
				oldpos = pos + searchString.length();
				pos = template.indexOf(searchString, oldpos);

			}
			builder.append(template.substring(oldpos));
			template = builder.toString();
		}
		return template;

	}
}

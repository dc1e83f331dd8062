// Stand-in for the commercial JxBrowser library, backed by JavaFX WebView (javafx-web).
package com.teamdev.jxbrowser.net;

import java.util.Locale;
import java.util.Objects;

/** A URL scheme such as {@code wfe}. */
public final class Scheme {

	final String name;

	private Scheme(String name) {
		this.name = name;
	}

	public static Scheme of(String name) {
		return new Scheme(name.toLowerCase(Locale.ROOT));
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof Scheme && ((Scheme) other).name.equals(name);
	}

	@Override
	public int hashCode() {
		return Objects.hash(name);
	}
}

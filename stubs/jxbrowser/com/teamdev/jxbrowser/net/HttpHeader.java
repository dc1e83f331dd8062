// Stand-in for the commercial JxBrowser library, backed by JavaFX WebView (javafx-web).
package com.teamdev.jxbrowser.net;

/** A response header of a {@link UrlRequestJob}. */
public final class HttpHeader {

	final String name;
	final String value;

	private HttpHeader(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public static HttpHeader of(String name, String value) {
		return new HttpHeader(name, value);
	}
}

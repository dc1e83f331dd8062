// Stand-in for the commercial JxBrowser library, backed by JavaFX WebView (javafx-web).
package com.teamdev.jxbrowser.net;

/** The status of a served response. */
public enum HttpStatus {
	/**
	 * Only OK exists here; JxBrowser's HttpStatus has many more codes.
	 */
	OK
}

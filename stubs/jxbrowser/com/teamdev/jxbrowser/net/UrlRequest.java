// Stand-in for the commercial JxBrowser library, backed by JavaFX WebView (javafx-web).
package com.teamdev.jxbrowser.net;

/** A request of the page for a URL of a registered scheme. */
@FunctionalInterface
public interface UrlRequest {

	String url();
}

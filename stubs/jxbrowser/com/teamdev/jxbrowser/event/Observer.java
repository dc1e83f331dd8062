// Stand-in for the commercial JxBrowser library, backed by JavaFX WebView (javafx-web).
package com.teamdev.jxbrowser.event;

/** Receives the events it was registered for. */
@FunctionalInterface
public interface Observer<E> {

	void on(E event);
}

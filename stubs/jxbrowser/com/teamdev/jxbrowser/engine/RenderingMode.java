// Stand-in for the commercial JxBrowser library, backed by JavaFX WebView (javafx-web).
package com.teamdev.jxbrowser.engine;

/** Rendering mode; WebView renders the same way whichever is chosen. */
public enum RenderingMode {
	/**
	 * Only this constant exists here; JxBrowser also has OFF_SCREEN.
	 */
	HARDWARE_ACCELERATED
}

// Stand-in for the commercial JxBrowser library, backed by JavaFX WebView (javafx-web).
package com.teamdev.jxbrowser.view.javafx;

import com.teamdev.jxbrowser.browser.Browser;

import javafx.scene.layout.StackPane;

/** A pane that shows the browser's WebView, sized to fill it. */
public final class BrowserView extends StackPane {

	private BrowserView(Browser browser) {
		getChildren().add(browser.webView());
	}

	/** To be called on the FX thread. */
	public static BrowserView newInstance(Browser browser) {
		return new BrowserView(browser);
	}
}

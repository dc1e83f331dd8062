// Stand-in for the commercial JxBrowser library, backed by JavaFX WebView (javafx-web).
package com.teamdev.jxbrowser.frame;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.internal.Fx;
import com.teamdev.jxbrowser.js.JsObject;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import netscape.javascript.JSObject;

/** The main frame of a browser. */
public final class Frame {

	private final Browser browser;
	/** Java objects given to the page: WebView holds them only weakly. */
	private final List<Object> members = new ArrayList<>();

	/** Made by its {@link Browser}. */
	public Frame(Browser browser) {
		this.browser = browser;
	}

	/**
	 * Runs the script in the page (on the FX thread, waiting for it when called elsewhere):
	 * a string, boolean or number comes back as it is, an object as {@link JsObject}, undefined as null.
	 * An error of the script is thrown as {@code netscape.javascript.JSException}.
	 */
	@SuppressWarnings("unchecked")
	public <T> T executeJavaScript(String javaScript) {
		return Fx.call(() -> {
			// WebView returns an int-sized number as Integer and other numbers as Double, whereas
			// JxBrowser returns every JavaScript number as Double.
			Object result = browser.webView().getEngine().executeScript(javaScript);
			if (result instanceof JSObject) {
				return (T) new JsObject((JSObject) result, members);
			}
			// WebView gives JavaScript's undefined as this string
			return "undefined".equals(result) ? null : (T) result;
		});
	}

	/** Loads the HTML as the page's content; the load starts on the FX thread after this call returns. */
	public void loadHtml(String html) {
		Platform.runLater(() -> browser.webView().getEngine().loadContent(html));
	}

	/** Loads the URL; the load starts on the FX thread after this call returns. */
	public void loadUrl(String url) {
		Platform.runLater(() -> browser.webView().getEngine().load(url));
	}
}

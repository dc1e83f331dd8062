// Stand-in for the commercial JxBrowser library, backed by JavaFX WebView (javafx-web).
package com.teamdev.jxbrowser.engine;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.net.SchemeUrlHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * The browser engine. It may be made on any thread: it touches no JavaFX object, and each
 * browser makes its WebView on the FX thread when it is first needed.
 */
public final class Engine implements AutoCloseable {

	private final Set<Browser> browsers = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

	private Engine() {
	}

	public static Engine newInstance(EngineOptions options) {
		options.schemes.forEach(SchemeUrlHandler::register);
		// JxBrowser starts Chromium here; this stub starts nothing, and each browser later makes
		// its own WebView.
		return new Engine();
	}

	public Browser newBrowser() {
		Browser browser = new Browser();
		browsers.add(browser);
		return browser;
	}

	@Override
	public void close() {
		synchronized (browsers) {
			new ArrayList<>(browsers).forEach(Browser::close);
			browsers.clear();
		}
	}
}

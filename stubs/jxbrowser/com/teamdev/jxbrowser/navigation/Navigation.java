// Stand-in for the commercial JxBrowser library, backed by JavaFX WebView (javafx-web).
package com.teamdev.jxbrowser.navigation;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.event.Observer;
import com.teamdev.jxbrowser.internal.Fx;
import com.teamdev.jxbrowser.navigation.event.FrameLoadFinished;

import javafx.concurrent.Worker;

/** The navigation of a browser; the one event it sends is {@link FrameLoadFinished}. */
public final class Navigation {

	private final Browser browser;

	/** Made by its {@link Browser}. */
	public Navigation(Browser browser) {
		this.browser = browser;
	}

	/** Registers the observer; events of any other type are never sent here. */
	public <E> void on(Class<E> eventType, Observer<E> observer) {
		if (eventType != FrameLoadFinished.class) {
			return;
		}
		Fx.call(() -> {
			browser.webView().getEngine().getLoadWorker().stateProperty().addListener((property, oldState, newState) -> {
				if (newState == Worker.State.SUCCEEDED && browser.mainFrame().isPresent()) {
					// This event carries no frame or URL, unlike JxBrowser's FrameLoadFinished,
					// and it comes only for whole-page loads.
					observer.on(eventType.cast(new FrameLoadFinished()));
				}
			});
			return null;
		});
	}
}

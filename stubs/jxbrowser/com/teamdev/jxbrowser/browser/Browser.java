// Stand-in for the commercial JxBrowser library, backed by JavaFX WebView (javafx-web).
package com.teamdev.jxbrowser.browser;

import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.internal.Fx;
import com.teamdev.jxbrowser.navigation.Navigation;

import java.util.Optional;

import javafx.application.Platform;
import javafx.scene.web.WebView;

/** A browser: one WebView, made on the FX thread when first needed, with its main frame. */
public final class Browser {

	private final Frame frame = new Frame(this);
	private final Navigation navigation = new Navigation(this);
	private volatile WebView webView;
	private volatile boolean closed;

	/** Made by {@code Engine.newBrowser()}. */
	public Browser() {
	}

	/** The WebView behind this browser, for the stand-in's own classes; made here on the FX thread. */
	public WebView webView() {
		return Fx.call(() -> {
			if (webView == null) {
				webView = new WebView();
			}
			return webView;
		});
	}

	/** The main frame, empty once the browser is closed. */
	public Optional<Frame> mainFrame() {
		return closed ? Optional.empty() : Optional.of(frame);
	}

	public Navigation navigation() {
		return navigation;
	}

	/** May be called on any thread; the page is unloaded and no more load events are sent. */
	public void close() {
		closed = true;
		WebView view = webView;
		if (view != null) {
			Platform.runLater(() -> view.getEngine().load(null));
		}
	}
}

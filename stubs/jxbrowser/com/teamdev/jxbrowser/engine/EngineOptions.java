// Stand-in for the commercial JxBrowser library, backed by JavaFX WebView (javafx-web).
package com.teamdev.jxbrowser.engine;

import com.teamdev.jxbrowser.net.Scheme;
import com.teamdev.jxbrowser.net.callback.InterceptUrlRequestCallback;

import java.util.LinkedHashMap;
import java.util.Map;

/** Options of an {@link Engine}: the rendering mode and the switches are ignored, the schemes are served. */
public final class EngineOptions {

	final Map<Scheme, InterceptUrlRequestCallback> schemes;

	private EngineOptions(Map<Scheme, InterceptUrlRequestCallback> schemes) {
		this.schemes = schemes;
	}

	public static Builder newBuilder(RenderingMode renderingMode) {
		return new Builder();
	}

	public static final class Builder {

		private final Map<Scheme, InterceptUrlRequestCallback> schemes = new LinkedHashMap<>();

		private Builder() {
		}

		/** Chromium switches mean nothing to WebView. */
		public Builder addSwitch(String browserSwitch) {
			return this;
		}

		public Builder addScheme(Scheme scheme, InterceptUrlRequestCallback callback) {
			schemes.put(scheme, callback);
			return this;
		}

		public EngineOptions build() {
			return new EngineOptions(new LinkedHashMap<>(schemes));
		}
	}
}

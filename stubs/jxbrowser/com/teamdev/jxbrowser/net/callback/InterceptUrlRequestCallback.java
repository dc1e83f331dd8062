// Stand-in for the commercial JxBrowser library, backed by JavaFX WebView (javafx-web).
package com.teamdev.jxbrowser.net.callback;

import com.teamdev.jxbrowser.net.UrlRequest;
import com.teamdev.jxbrowser.net.UrlRequestJob;

import java.util.Objects;

/** Serves the requests of a scheme registered with {@code EngineOptions.Builder.addScheme}. */
@FunctionalInterface
public interface InterceptUrlRequestCallback {

	Response on(Params params);

	interface Params {

		UrlRequest urlRequest();

		UrlRequestJob newUrlRequestJob(UrlRequestJob.Options options);
	}

	final class Response {

		private Response() {
		}

		/** The request is answered by the job, which the callback has made with {@link Params#newUrlRequestJob}. */
		public static Response intercept(UrlRequestJob job) {
			Objects.requireNonNull(job);
			return new Response();
		}
	}
}

// Stand-in for the commercial JxBrowser library, backed by JavaFX WebView (javafx-web).
package com.teamdev.jxbrowser.net;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/** The response to a request of a registered scheme: headers, then the written bytes, then complete(). */
public final class UrlRequestJob {

	final List<HttpHeader> headers;
	private final ByteArrayOutputStream data = new ByteArrayOutputStream();
	private boolean completed;

	UrlRequestJob(Options options) {
		this.headers = options.headers;
	}

	public synchronized void write(byte[] bytes) {
		data.writeBytes(bytes);
	}

	public synchronized void complete() {
		completed = true;
	}

	/** The written bytes, or null while the job is not complete. */
	synchronized byte[] completedData() {
		return completed ? data.toByteArray() : null;
	}

	public static final class Options {

		private final List<HttpHeader> headers;

		private Options(List<HttpHeader> headers) {
			this.headers = headers;
		}

		/** A non-HTTP URLConnection has no status to pass on; OK is the only one here. */
		public static Builder newBuilder(HttpStatus status) {
			return new Builder();
		}

		public static final class Builder {

			private final List<HttpHeader> headers = new ArrayList<>();

			private Builder() {
			}

			public Builder addHttpHeader(HttpHeader header) {
				headers.add(header);
				return this;
			}

			public Options build() {
				return new Options(new ArrayList<>(headers));
			}
		}
	}
}

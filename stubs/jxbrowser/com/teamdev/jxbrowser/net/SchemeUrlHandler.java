// Stand-in for the commercial JxBrowser library, backed by JavaFX WebView (javafx-web).
package com.teamdev.jxbrowser.net;

import com.teamdev.jxbrowser.net.callback.InterceptUrlRequestCallback;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Lets WebView load the URLs of the registered schemes: WebView opens every URL through
 * java.net.URL, so a URLStreamHandlerFactory, set once for the JVM, hands each request of such a
 * scheme to its callback. Other schemes keep the JDK's handlers.
 */
public final class SchemeUrlHandler extends URLStreamHandler {

	private static final Map<String, InterceptUrlRequestCallback> CALLBACKS = new ConcurrentHashMap<>();
	private static boolean factorySet;

	private SchemeUrlHandler() {
	}

	/** Called by {@code Engine.newInstance}; the scheme's latest callback serves it. */
	public static synchronized void register(Scheme scheme, InterceptUrlRequestCallback callback) {
		CALLBACKS.put(scheme.name, callback);
		if (!factorySet) {
			URL.setURLStreamHandlerFactory(protocol -> CALLBACKS.containsKey(protocol) ? new SchemeUrlHandler() : null);
			factorySet = true;
		}
	}

	@Override
	protected URLConnection openConnection(URL url) throws IOException {
		InterceptUrlRequestCallback callback = CALLBACKS.get(url.getProtocol());
		if (callback == null) {
			throw new IOException("No callback for " + url);
		}
		return new Connection(url, callback);
	}

	private static final class Connection extends URLConnection {

		private final InterceptUrlRequestCallback callback;
		private UrlRequestJob job;
		private byte[] data;

		Connection(URL url, InterceptUrlRequestCallback callback) {
			super(url);
			this.callback = callback;
		}

		@Override
		public synchronized void connect() throws IOException {
			if (connected) {
				return;
			}
			String url = getURL().toExternalForm();
			InterceptUrlRequestCallback.Response response;
			try {
				response = callback.on(new InterceptUrlRequestCallback.Params() {
					@Override
					public UrlRequest urlRequest() {
						return () -> url;
					}

					@Override
					public UrlRequestJob newUrlRequestJob(UrlRequestJob.Options options) {
						job = new UrlRequestJob(options);
						return job;
					}
				});
			} catch (RuntimeException e) {
				// the callback throws when it has nothing to serve: WebView takes this as not found
				throw (IOException) new FileNotFoundException(url).initCause(e);
			}
			data = job == null ? null : job.completedData();
			// A callback answer without a job, as JxBrowser's Response.proceed() gives, becomes a
			// not-found here instead of the normal load.
			if (response == null || data == null) {
				throw new FileNotFoundException(url);
			}
			connected = true;
		}

		@Override
		public InputStream getInputStream() throws IOException {
			connect();
			return new ByteArrayInputStream(data);
		}

		@Override
		public Map<String, List<String>> getHeaderFields() {
			Map<String, List<String>> fields = new LinkedHashMap<>();
			try {
				connect();
			} catch (IOException e) {
				return fields;
			}
			for (HttpHeader header : job.headers) {
				fields.computeIfAbsent(header.name, name -> new ArrayList<>()).add(header.value);
			}
			fields.putIfAbsent("Content-Length", List.of(String.valueOf(data.length)));
			return fields;
		}

		@Override
		public String getHeaderField(String name) {
			for (Map.Entry<String, List<String>> field : getHeaderFields().entrySet()) {
				if (field.getKey().equalsIgnoreCase(name)) {
					return field.getValue().get(field.getValue().size() - 1);
				}
			}
			return null;
		}

		/** An empty Content-Type means none, so WebView picks the type itself. */
		@Override
		public String getContentType() {
			String type = getHeaderField("Content-Type");
			return type == null || type.isEmpty() ? null : type;
		}
	}
}

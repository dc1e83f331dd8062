// Stand-in for the commercial JxBrowser library, backed by JavaFX WebView (javafx-web).
package com.teamdev.jxbrowser.internal;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.function.Supplier;

import javafx.application.Platform;

/** Runs work on the JavaFX thread, for the stand-in's own classes. */
public final class Fx {

	private Fx() {
	}

	/** Runs the task on the FX thread (at once when already there) and waits for its result. */
	public static <T> T call(Supplier<T> task) {
		if (Platform.isFxApplicationThread()) {
			return task.get();
		}
		FutureTask<T> future = new FutureTask<>(task::get);
		Platform.runLater(future);
		try {
			return future.get();
		} catch (ExecutionException e) {
			if (e.getCause() instanceof RuntimeException) {
				throw (RuntimeException) e.getCause();
			}
			if (e.getCause() instanceof Error) {
				throw (Error) e.getCause();
			}
			throw new IllegalStateException(e.getCause());
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IllegalStateException(e);
		}
	}
}

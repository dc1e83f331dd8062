package de.cynomex.wfe.desktop;

import static org.junit.jupiter.api.Assertions.assertTrue;

import de.cynomex.wfe.desktop.updateservice.UpdateInstallationService;
import de.cynomex.wfe.desktop.util.StorageUtil;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;

import org.apache.commons.io.FileUtils;

/**
 * Shared set-up of the tests: each test class runs in its own JVM (see pom), on the data root
 * target/testdata
 */
public class TestSupport {

	/**
	 * Deletes the data root and brings a new database to the current version, as the splash
	 * screen does at start
	 */
	public static void freshDatabase() throws IOException {
		FileUtils.deleteDirectory(StorageUtil.getRootDirectory());
		UpdateInstallationService service = new UpdateInstallationService();
		service.run();
		assertTrue(service.isSuccessful());
	}

	/**
	 * Runs the call on the JavaFX thread (started on the first call) and returns its result
	 */
	public static <T> T onFx(Callable<T> call) throws Exception {
		try {
			Platform.startup(() -> {
			});
			Platform.setImplicitExit(false);
		} catch (IllegalStateException alreadyStarted) {
			// toolkit runs
		}
		CompletableFuture<T> result = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				result.complete(call.call());
			} catch (Throwable e) {
				result.completeExceptionally(e);
			}
		});
		try {
			return result.get();
		} catch (java.util.concurrent.ExecutionException e) {
			if (e.getCause() instanceof Exception) {
				throw (Exception) e.getCause();
			}
			throw e;
		}
	}
}

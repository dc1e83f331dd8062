/*
 * Test helpers shared by all test classes: a fresh database for each class, a background answerer
 * that clicks open alerts, and onFx, which runs code on the JavaFX thread and hands back its
 * result. The toolkit starts on first need and stays up for the rest of the JVM.
 */
package de.cynomex.wfe.desktop;

import static org.junit.jupiter.api.Assertions.assertTrue;

import de.cynomex.wfe.desktop.updateservice.UpdateInstallationService;
import de.cynomex.wfe.desktop.util.StorageUtil;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.stage.Window;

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
		// The whole data root is deleted, so each test class starts from an empty database.
		FileUtils.deleteDirectory(StorageUtil.getRootDirectory());
		UpdateInstallationService service = new UpdateInstallationService();
		service.run();
		assertTrue(service.isSuccessful());
	}

	/** Content texts of the alerts answered so far */
	public static final List<String> alerts = new CopyOnWriteArrayList<>();

	/**
	 * Volatile because the test thread sets it while the answering code reads it on the JavaFX
	 * thread.
	 */
	private static volatile ButtonType answer;

	/**
	 * From now on every alert that opens is recorded in {@link #alerts} and answered with the
	 * button (OK or CANCEL; the alert's first button where it lacks it), as a user would
	 */
	public static synchronized void answerAlerts(ButtonType button) {
		startFx();
		alerts.clear();
		// The polling thread is started only on the first call; later calls just change the answer
		// and reset the record.
		if (answer == null) {
			Thread answering = new Thread(() -> {
				while (true) {
					// Every 200 ms the check is posted to the JavaFX thread, the only thread where
					// windows may be inspected and buttons fired.
					Platform.runLater(TestSupport::answerOpenAlerts);
					try {
						Thread.sleep(200);
					} catch (InterruptedException e) {
						return;
					}
				}
			});
			// Daemon, so the endless loop never keeps the JVM alive after the tests.
			answering.setDaemon(true);
			answering.start();
		}
		answer = button;
	}

	private static void answerOpenAlerts() {
		// The loop runs over a copy, because firing a button closes its window and changes the
		// live window list.
		for (Window window : List.copyOf(Window.getWindows())) {
			if (window.isShowing() && window.getScene().getRoot() instanceof DialogPane) {
				DialogPane pane = (DialogPane) window.getScene().getRoot();
				// put returns the previous value, which is null only the first time, so a dialog
				// still open at the next poll is not answered or recorded twice.
				if (pane.getProperties().put("answered", true) == null) {
					alerts.add(pane.getContentText());
					// E.g. with OK as the answer, an alert offering only Yes and No gets its first
					// button fired.
					ButtonType button = pane.getButtonTypes().contains(answer) ? answer : pane.getButtonTypes().get(0);
					((Button) pane.lookupButton(button)).fire();
				}
			}
		}
	}

	/**
	 * Runs the call on the JavaFX thread (started on the first call) and returns its result
	 */
	public static <T> T onFx(Callable<T> call) throws Exception {
		startFx();
		CompletableFuture<T> result = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				result.complete(call.call());
			} catch (Throwable e) {
				result.completeExceptionally(e);
			}
		});
		try {
			// This blocks until the call has run, so onFx must never be called from the JavaFX
			// thread itself, or it would wait on its own queue.
			return result.get();
		} catch (java.util.concurrent.ExecutionException e) {
			if (e.getCause() instanceof Exception) {
				throw (Exception) e.getCause();
			}
			// A cause that is an Error stays wrapped in the ExecutionException.
			throw e;
		}
	}

	private static void startFx() {
		try {
			Platform.startup(() -> {
			});
			// Without this the toolkit would exit when the last window closes, and later tests
			// could no longer open windows.
			Platform.setImplicitExit(false);
		} catch (IllegalStateException alreadyStarted) {
			// toolkit runs
		}
	}
}

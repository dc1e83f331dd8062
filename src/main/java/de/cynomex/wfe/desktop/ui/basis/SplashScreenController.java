/*
 * Runs the startup splash: when its FXML loads, an update installation, the JXBrowser engine setup
 * and a one-shot timer start on separate threads. When the timer fires it waits for the update
 * thread to finish, then on the JavaFX thread either reports a failed upgrade and exits, or loads
 * the main window, registers it with DialogController and closes the splash. The splash thus stays
 * for at least the minimum wait, longer if the update takes more time.
 */
package de.cynomex.wfe.desktop.ui.basis;

import de.cynomex.wfe.desktop.jxbrowserservice.JXBrowserService;
import de.cynomex.wfe.desktop.language.Translator;
import de.cynomex.wfe.desktop.ui.MainStage;
import de.cynomex.wfe.desktop.updateservice.UpdateInstallationService;
import de.cynomex.wfe.desktop.util.DialogAlertUtil;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.image.Image;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SplashScreenController {

	/**
	 * Milliseconds; an update finishing after 400 ms still keeps the splash up until 1500 ms,
	 * while one taking 3000 ms keeps it until then.
	 */
	private static final int MINIMUM_WAIT_TIME = 1500;

	private static final Logger logger = LoggerFactory.getLogger(SplashScreenController.class);

	public static Parent newInstance() throws IOException {
		FXMLLoader loader = new FXMLLoader(SplashScreenController.class.getResource("SplashScreen.fxml"),
				Translator.getInstance().getResourceBundle());
		return loader.<Parent>load();
	}

	@FXML
	private Node rootLayout;

	private Timer timer;

	private Thread updateServiceThread;

	private UpdateInstallationService updateInstallationService;

	@FXML
	private void initialize() {
		startUpdateService();
		initializeJxBrowserEngine();
		initializeMinimumWaitTimer();
	}

	private void startUpdateService() {
		updateInstallationService = new UpdateInstallationService();
		updateServiceThread = new Thread(updateInstallationService);
		updateServiceThread.start();
	}

	private void initializeJxBrowserEngine() {
		// stellt die Engine für den JXBrowser bereit
		new Thread(JXBrowserService::get).start();
	}

	private void initializeMinimumWaitTimer() {
		timer = new Timer();
		TimerTask minimumWaitTimerTask = new TimerTask() {
			@Override
			public void run() {
				onLoadDone();
			}
		};
		timer.schedule(minimumWaitTimerTask, MINIMUM_WAIT_TIME);
	}

	private void loadMainStage() {
		try {
			FXMLLoader loader = new FXMLLoader(MainViewController.class.getResource("MainView.fxml"),
					Translator.getInstance().getResourceBundle());
			Parent parent = loader.<Parent>load();

			// Main-Stage
			MainStage mainStage = new MainStage();
			Scene scene = new Scene(parent);
			scene.getStylesheets().add("de/cynomex/wfe/desktop/ui/application.css");
			mainStage.setScene(scene);
			mainStage.getIcons().add(new Image(getClass().getResourceAsStream("/images/marke.png")));
			mainStage.show();

			// Setzen in DialogController
			DialogController.getInstance().setMainStage(mainStage);

			// SplashStage schließen
			Stage primaryStage = (Stage) rootLayout.getScene().getWindow();
			// The splash window is found through rootLayout's scene and closed only after the main
			// stage is shown and registered as owner for later dialogs.
			primaryStage.close();

		} catch (IOException e) {
			DialogController.getInstance().handleException(e);
		}
	}

	private void onLoadDone() {
		try {
			// Blocks the timer thread rather than the JavaFX thread.
			updateServiceThread.join();
		} catch (InterruptedException e) {
			updateServiceThread.interrupt();
			logger.error("UpdateService wurde unterbrochen", e);
		}
		Platform.runLater(() -> {
			// Read only after the join, so the result of the finished update thread is seen.
			if (!updateInstallationService.isSuccessful()) {
				DialogAlertUtil.showAlert(Alert.AlertType.ERROR, "Upgrade Fehlgeschlagen",
						"Ein Upgrade ist fehlgeschlagen. Bitte kontaktieren Sie den Support.");
				// Exit code -1 ends startup without showing the main window.
				System.exit(-1);
				return;
			}
			loadMainStage();
		});
	}
}

/*
 * Controls the main window: on load it starts background checks for an update and for release
 * notes, then loads the edition-specific dashboard and registers it and the main panel with
 * DialogController. UI changes in the check callbacks go through Platform.runLater so they run on
 * the JavaFX thread. A found update shows a button; confirming it starts the update for the
 * version the callback stored.
 */
package de.cynomex.wfe.desktop.ui.basis;

import de.cynomex.wfe.desktop.language.Translator;
import de.cynomex.wfe.desktop.ui.WFEApplication;
import de.cynomex.wfe.desktop.ui.service.ReleaseNotesDialogController;
import de.cynomex.wfe.desktop.updateservice.OnReleaseNotesAvailableListener;
import de.cynomex.wfe.desktop.updateservice.OnUpdateAvailableListener;
import de.cynomex.wfe.desktop.updateservice.ReleaseNotesAvailableService;
import de.cynomex.wfe.desktop.updateservice.UpdateAvailableService;
import de.cynomex.wfe.desktop.updateservice.UpdateRunService;
import de.cynomex.wfe.desktop.util.WFEProperties;

import java.io.IOException;
import java.util.Optional;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.layout.BorderPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainViewController implements OnUpdateAvailableListener, OnReleaseNotesAvailableListener {

	private static final Logger logger = LoggerFactory.getLogger(MainViewController.class);

	private String actualVersion;

	@FXML
	private Button pbNewUpdate;

	@FXML
	private Button mnuCustomer;

	@FXML
	private BorderPane applicationPanel;

	@FXML
	private void askForUpdate() {
		Alert response = new Alert(Alert.AlertType.CONFIRMATION);
		response.setTitle(Translator.getTranslation("askUpdateDialog.title"));
		response.setContentText(Translator.getTranslation("askUpdateDialog.message"));
		Optional<ButtonType> result = response.showAndWait();
		// Only an OK answer starts the update; the button is hidden afterwards so it cannot be
		// pressed again.
		if (result.get() == ButtonType.OK) {
			doUpdate();
			pbNewUpdate.setVisible(false);
		}
	}

	private void checkUpdate() {
		UpdateAvailableService service = new UpdateAvailableService(this);
		// The check runs on its own thread so initialization does not wait for it.
		new Thread(service).start();
	}

	private void checkReleaseNotes() {
		ReleaseNotesAvailableService service = new ReleaseNotesAvailableService(this,
				WFEProperties.getInstance().getProgramVersion());
		new Thread(service).start();
	}

	private void doUpdate() {
		UpdateRunService updateService = new UpdateRunService(actualVersion);
		updateService.startUpdate();
	}

	@FXML
	private void initialize() throws IOException {
		checkUpdate();
		checkReleaseNotes();
		showDashBoard();
	}

	@Override
	public void onUpdateAvailable(String actualVersion) {
		// Kept for doUpdate, which passes it to UpdateRunService.
		this.actualVersion = actualVersion;
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				pbNewUpdate.setVisible(true);
			}
		});
	}

	@Override
	public void onReleaseNotesAvailable(String releaseNotes) {
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				WFEApplication editApplication = ReleaseNotesDialogController.newInstance(releaseNotes);
				DialogController.getInstance().openDialog(editApplication);
			}
		});
	}

	private void showDashBoard() throws IOException {
		// The client edition loads DashBoardClient.fxml, any other edition DashBoard.fxml, both
		// with the translator's resource bundle.
		String dashBoardFxml = WFEProperties.getInstance().isClientVersion() ? "DashBoardClient.fxml"
				: "DashBoard.fxml";
		FXMLLoader loader = new FXMLLoader(MainViewController.class.getResource(dashBoardFxml),
				Translator.getInstance().getResourceBundle());
		BorderPane dashBoard = loader.<BorderPane>load();

		// Panels im DialogController setzen
		DialogController dialogController = DialogController.getInstance();
		// goBack shows the home panel when the application stack empties, and goApplication places
		// screens into this application panel, so both must be set before any navigation.
		dialogController.setApplicationPanel(applicationPanel);
		dialogController.setHomePanel(dashBoard);

		// Setzt die Hauptansicht in das MainView
		dialogController.getApplicationPanel().setCenter(dashBoard);
	}

}

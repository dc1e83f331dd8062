/*
 * Handles the dashboard's menu actions: some open a screen in the main panel through
 * DialogController's application stack, others open a modal dialog, and some open a local file
 * with the desktop's default program. On initialization it labels the view with the edition and
 * the program version.
 */
package de.cynomex.wfe.desktop.ui.basis;

import de.cynomex.wfe.desktop.ui.WFEApplication;
import de.cynomex.wfe.desktop.ui.customer.CustomerListController;
import de.cynomex.wfe.desktop.ui.meter.MeterStartConnectionDialogController;
import de.cynomex.wfe.desktop.ui.service.DatabaseBackupDialogController;
import de.cynomex.wfe.desktop.ui.service.ImportCustomerDialogController;
import de.cynomex.wfe.desktop.ui.service.ProtocolEnclosureListController;
import de.cynomex.wfe.desktop.ui.service.ServiceMenuDialogController;
import de.cynomex.wfe.desktop.ui.service.SynchronisationDialogController;
import de.cynomex.wfe.desktop.util.StorageUtil;
import de.cynomex.wfe.desktop.util.WFEProperties;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;

/**
 * Die Klasse stellt das Dashboard bereit.
 *
 */
public class DashBoardController {

	@FXML
	private Button mnuCustomer;

	@FXML
	private Label version;

	@FXML
	private void closeProgram() {
		// Stops the JavaFX platform and then exits the JVM with code 0, as closing the main window
		// does.
		Platform.exit();
		System.exit(0);
	}

	@FXML
	private void goCustomerList() {
		// goApplication pushes the screen on the application stack and swaps the main panel's
		// center, so goBack can later return to the dashboard.
		WFEApplication editApplication = CustomerListController.newInstance();
		DialogController.getInstance().goApplication(editApplication);
	}

	@FXML
	private void goDatabaseBackup() {
		// openDialog shows a window-modal dialog and blocks here in showAndWait until it is
		// closed.
		WFEApplication editApplication = DatabaseBackupDialogController.newInstance();
		DialogController.getInstance().openDialog(editApplication);
	}

	@FXML
	private void goImportCsv() {
		WFEApplication editApplication = ImportCustomerDialogController.newInstance();
		DialogController.getInstance().openDialog(editApplication);
	}

	@FXML
	private void goMeter() {
		WFEApplication editApplication = MeterStartConnectionDialogController.newInstance();
		DialogController.getInstance().openDialog(editApplication);
	}

	@FXML
	private void goService() {
		WFEApplication editApplication = ServiceMenuDialogController.newInstance();
		DialogController.getInstance().openDialog(editApplication);
	}

	@FXML
	private void goSynchronisation() {
		WFEApplication editApplication = SynchronisationDialogController.newInstance();
		DialogController.getInstance().openDialog(editApplication);
	}

	@FXML
	private void initialize() {
		// Version anzeigen
		String client = WFEProperties.getInstance().isClientVersion() ? "Client-" : "Archiv-";
		// Shows "Client-Version " followed by the program version for the client edition,
		// "Archiv-Version " followed by it otherwise.
		version.setText(client + "Version " + WFEProperties.getInstance().getProgramVersion());
	}

	@FXML
	private void showBestellung() throws IOException {
		File orderFile = StorageUtil.getOrderFile();
		// Without an order file nothing happens; an IOException from opening it is thrown out of
		// this handler.
		if (null != orderFile) {
			Desktop.getDesktop().open(orderFile);
		}
	}

	@FXML
	private void showEnclosure() throws IOException {
		WFEApplication editApplication = ProtocolEnclosureListController.newInstance();
		DialogController.getInstance().goApplication(editApplication);
	}

	@FXML
	private void showManual() throws IOException {
		File helpFile = StorageUtil.getHelpFile();
		if (null != helpFile) {
			Desktop.getDesktop().open(helpFile);
		}

	}

}

/*
 * Backs up the database into a chosen directory and restores it from a chosen file, running
 * BackupTask or RestoreTask on a new thread and reporting the result in an alert. startApplication
 * fills both path fields from the "dbBackupPath" program parameter, creates that directory if
 * needed and points both choosers at it. The two text fields are the shared state: the choose
 * methods write them, the check methods validate them, and each task reads its path once when it
 * starts. An OK result closes the dialog, and any other result leaves it open with an error alert.
 */
package de.cynomex.wfe.desktop.ui.service;

import de.cynomex.wfe.desktop.dao.ProgramParameterDAO;
import de.cynomex.wfe.desktop.databasebackup.BackupTask;
import de.cynomex.wfe.desktop.databasebackup.BackupTaskResult;
import de.cynomex.wfe.desktop.databasebackup.RestoreTask;
import de.cynomex.wfe.desktop.databasebackup.RestoreTaskResult;
import de.cynomex.wfe.desktop.language.Translator;
import de.cynomex.wfe.desktop.model.ProgramParameter;
import de.cynomex.wfe.desktop.ui.WFEApplication;
import de.cynomex.wfe.desktop.ui.basis.BasisController;
import de.cynomex.wfe.desktop.ui.basis.DialogController;
import de.cynomex.wfe.desktop.util.DialogAlertUtil;
import de.cynomex.wfe.desktop.util.WFEProperties;

import java.io.File;
import java.io.IOException;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Alert;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;

public class DatabaseBackupDialogController extends BasisController {

	/**
	 * Returns null when the FXML cannot be loaded, after the exception has been reported through
	 * DialogController.
	 */
	public static WFEApplication newInstance() {

		WFEApplication application = null;
		try {
			FXMLLoader loader = new FXMLLoader(DatabaseBackupDialogController.class.getResource("DatabaseBackupDialog.fxml"),
					Translator.getInstance().getResourceBundle());
			BorderPane backupDialog = (BorderPane) loader.load();
			DatabaseBackupDialogController controller = loader.getController();
			application = new WFEApplication("", backupDialog, controller);
		} catch (IOException e) {

			DialogController.getInstance().handleException(e);
		}
		return application;
	}
	
	final DirectoryChooser dirChooserBackup = new DirectoryChooser();
	final FileChooser fileChooserRestore = new FileChooser();
	/**
	 * Holds the most recent chooser result for both choosers; after a restore choice it is a file,
	 * not a directory.
	 */
	File backUpDirectory;

	@FXML
	private TextField dfPathBackup;

	@FXML
	private TextField dfPathRestore;

	private ProgramParameterDAO dao = new ProgramParameterDAO();

	/**
	 * checkAndInitPath must run first so that dfPathBackup holds the stored path. The directory is
	 * then created so that both choosers start in an existing folder.
	 */
	private void beanToPage() {

		checkAndInitPath();
		File dir = new File(dfPathBackup.getText());
		if (!dir.exists()) {
			dir.mkdirs();
		}
		dirChooserBackup.setInitialDirectory(dir);
		fileChooserRestore.setInitialDirectory(dir);
	}
	
	/**
	 * A stored parameter takes priority over the WFEProperties default. When no parameter is
	 * stored, the default is persisted, so later runs read the same value from the database. Both
	 * fields start with this directory path, so checkInputRestore rejects the restore field until
	 * a file has been chosen.
	 */
	private void checkAndInitPath() {
		String pathBackup = WFEProperties.getInstance().getDatabaseBackupPath();
		ProgramParameter programParameter = dao.find("dbBackupPath");
		if (programParameter != null) {
			pathBackup = programParameter.getValue();
		} else {
			programParameter = new ProgramParameter();
			programParameter.setKey("dbBackupPath");
			programParameter.setValue(pathBackup);
			dao.persist(programParameter);
		}
		dfPathBackup.setText(pathBackup);
		dfPathRestore.setText(pathBackup);		
	}

	@FXML
	private void cancel() {
		DialogController.getInstance().closeDialog();
	}

	@FXML
	private void initialize() {
	}

	@FXML
	private void backup() throws Exception {

		// An empty path returns without an alert or a task.
		if (!checkInputBackup()) {
			return;
		}

		startBackupTask();
	}

	private void startBackupTask() {

		// The path is read once here, so editing the field afterwards does not affect a running
		// backup.
		BackupTask backupTask = new BackupTask(dfPathBackup.getText());
		// setOnSucceeded runs on the JavaFX application thread, where alerts and closing the
		// dialog are allowed. It fires only when the task completes normally, and any result other
		// than OK shows the path-not-found text.
		backupTask.setOnSucceeded(stateEvent -> {
			if (backupTask.getValue() == BackupTaskResult.OK) {
				DialogAlertUtil.showAlert(Alert.AlertType.INFORMATION, Translator.getTranslation("backupSuccessful.title"),
						Translator.getTranslation("backupSuccessful.text"));
				DialogController.getInstance().closeDialog();
			} else {
				DialogAlertUtil.showAlert(Alert.AlertType.ERROR, Translator.getTranslation("backupFailed.title"),
						Translator.getTranslation("backupFailedPathNotFound.text"));
			}
		});
		// Runs on its own thread so the dialog stays responsive; the result returns through the
		// handler above.
		new Thread(backupTask).start();
	}

	@FXML
	private void restore() throws Exception {

		if (!checkInputRestore()) {
			return;
		}

		// A restore starts only after the user confirms; declining returns without creating a
		// task.
		boolean allowRestore = DialogAlertUtil.showConfirmAlert(Translator.getTranslation("restoreBackup.title"),
				Translator.getTranslation("restoreBackup.question"));
		if (!allowRestore) {
			return;
		}

		startRestoreTask();
	}

	private void startRestoreTask() {

		RestoreTask restoreTask = new RestoreTask(dfPathRestore.getText());
		restoreTask.setOnSucceeded(stateEvent -> {
			if (restoreTask.getValue() == RestoreTaskResult.OK) {
				DialogAlertUtil.showAlert(Alert.AlertType.INFORMATION, Translator.getTranslation("restoreSuccessful.title"),
						Translator.getTranslation("restoreSuccessful.text"));
				DialogController.getInstance().closeDialog();
			} else {
				DialogAlertUtil.showAlert(Alert.AlertType.ERROR, Translator.getTranslation("restoreFailed.title"),
						Translator.getTranslation("restoreFailed.text"));
			}
		});
		new Thread(restoreTask).start();
	}

	@FXML
	private void chooseFileBackup() {
		// If the typed folder does not exist, the field and the chooser's start directory fall
		// back to the WFEProperties default before the chooser opens.
		File dir = new File(dfPathBackup.getText());
		if (!dir.exists()) {
			DialogAlertUtil.showAlert(Alert.AlertType.ERROR, "Datensicherung", "Datensicherungspfad nicht vorhanden");
			dfPathBackup.setText(WFEProperties.getInstance().getDatabaseBackupPath());
			dirChooserBackup.setInitialDirectory(new File(dfPathBackup.getText()));
		}
		backUpDirectory = dirChooserBackup.showDialog(DialogController.getInstance().getDialogStage());
		// A cancelled chooser returns null and leaves the field unchanged.
		if (backUpDirectory != null) {
			dfPathBackup.setText(backUpDirectory.getAbsolutePath());
		}
	}

	@FXML
	private void chooseFileRestore() {
		File dir = new File(dfPathRestore.getText());
		if (!dir.exists()) {
			DialogAlertUtil.showAlert(Alert.AlertType.ERROR, "Datensicherung", "Pfad nicht vorhanden");
			dfPathRestore.setText(WFEProperties.getInstance().getDatabaseBackupPath());
			fileChooserRestore.setInitialDirectory(new File(dfPathRestore.getText()));
		}
		// Uses an open-file dialog because a restore reads from a single backup file.
		backUpDirectory = fileChooserRestore.showOpenDialog(DialogController.getInstance().getDialogStage());
		if (backUpDirectory != null) {
			dfPathRestore.setText(backUpDirectory.getAbsolutePath());
		}
	}

	@Override
	public void startApplication() {
		beanToPage();
	}

	/**
	 * Checks only that the path is not empty; whether the folder exists is not checked here.
	 */
	private boolean checkInputBackup() {
		boolean rc = true;
		if (dfPathBackup.getText().isEmpty()) {
			rc = false;
		}
		return rc;
	}

	/**
	 * Accepts only an existing regular file. An empty path fails both checks, because new File("")
	 * does not exist, and the initial directory path fails because isDirectory is true.
	 */
	private boolean checkInputRestore() {
		boolean rc = true;
		if (dfPathRestore.getText().isEmpty()) {
			rc = false;
		}
		File test = new File(dfPathRestore.getText());
		if (!test.exists() || test.isDirectory()) {
			rc = false;
		}
		return rc;
	}

}

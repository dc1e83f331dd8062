package de.cynomex.wfe.desktop.databasebackup;

import de.cynomex.wfe.desktop.dao.ProgramParameterDAO;
import de.cynomex.wfe.desktop.persistence.DatabaseManager;
import de.cynomex.wfe.desktop.ui.ProgressDialog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import javafx.concurrent.Task;

/**
 * Background task that zips the database into a folder and then stores that folder as a program
 * parameter. A progress dialog is shown from scheduling until the task ends.
 */
public class BackupTask extends Task<BackupTaskResult> {
	private final String backupFolder;
	private ProgressDialog progressIndicatorDialog;

	/**
	 * scheduled(), succeeded(), failed() and cancelled() run on the FX application thread, so the
	 * dialog is created and closed there.
	 */
	@Override
	protected void scheduled() {
		progressIndicatorDialog = new ProgressDialog(this);
		progressIndicatorDialog.show();
		super.scheduled();
	}

	@Override
	protected void succeeded() {
		progressIndicatorDialog.close();
		super.succeeded();
	}

	@Override
	protected void failed() {
		progressIndicatorDialog.close();
		super.failed();
	}

	@Override
	protected void cancelled() {
		// a task cancelled before it was scheduled has no dialog yet
		if (progressIndicatorDialog != null)
			progressIndicatorDialog.close();
		super.cancelled();
	}

	public BackupTask(String backupFolder) {
		this.backupFolder = backupFolder;
	}

	@Override
	protected BackupTaskResult call() throws Exception {
		Path backupFolderPath = Paths.get(backupFolder);

		// test if backupfolderPath exists
		if (!Files.exists(backupFolderPath)) {
			// A missing folder is reported as a result rather than an exception, and no backup is
			// attempted.
			return BackupTaskResult.PATH_NOT_FOUND;
		}

		String zipName = buildBackupArchiveName();

		DatabaseManager.getInstance().backupDatabase(backupFolder, zipName);

		// after the backup has been written, store the backup path in the
		// program parameter table
		ProgramParameterDAO programParameterDAO = new ProgramParameterDAO();
		// This is reached only if backupDatabase returned without throwing.
		programParameterDAO.setValue("dbBackupPath", backupFolder);

		return BackupTaskResult.OK;
	}

	private String buildBackupArchiveName() {

		// build backup file name
		DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern("yyyy.MM.dd_HH.mm.ss");
		String timestamp = ZonedDateTime.now().format(dateFormatter);

		return "Sicherung_" + timestamp + ".zip";
	}
}

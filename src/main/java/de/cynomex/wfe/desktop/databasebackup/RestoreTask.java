package de.cynomex.wfe.desktop.databasebackup;

import de.cynomex.wfe.desktop.persistence.DatabaseManager;
import de.cynomex.wfe.desktop.ui.ProgressDialog;

import javafx.concurrent.Task;

/**
 * Restores the database from an archive in the background, with a progress dialog shown from
 * scheduling until success.
 */
public class RestoreTask extends Task<RestoreTaskResult> {

	private final String backupArchive;
	private ProgressDialog progressIndicatorDialog;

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

	public RestoreTask(String backupArchive) {
		this.backupArchive = backupArchive;
	}

	@Override
	protected RestoreTaskResult call() throws Exception {
		boolean successful = DatabaseManager.getInstance().restoreDatabase(backupArchive);

		if (successful) {
			return RestoreTaskResult.OK;
		}

		// A false return from restoreDatabase gives FAILED. Exceptions fail the task instead.
		return RestoreTaskResult.FAILED;
	}

}

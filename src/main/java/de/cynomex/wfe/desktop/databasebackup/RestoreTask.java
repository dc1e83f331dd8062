package de.cynomex.wfe.desktop.databasebackup;

import de.cynomex.wfe.desktop.persistence.DatabaseManager;
import de.cynomex.wfe.desktop.ui.ProgressDialog;

import javafx.concurrent.Task;

/**
 * Restores the database from an archive in the background, with a progress dialog shown from
 * scheduling until the task ends.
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

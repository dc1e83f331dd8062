/*
 * Outcomes of a backup: folder missing, or archive written.
 */
package de.cynomex.wfe.desktop.databasebackup;

public enum BackupTaskResult {
	PATH_NOT_FOUND, OK
}

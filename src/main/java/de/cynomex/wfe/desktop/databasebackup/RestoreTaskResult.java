/*
 * Outcomes of a restore, from the database manager's success flag.
 */
package de.cynomex.wfe.desktop.databasebackup;

public enum RestoreTaskResult {
	OK, FAILED
}

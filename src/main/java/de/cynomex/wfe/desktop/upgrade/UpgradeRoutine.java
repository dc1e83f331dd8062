/*
 * Two hooks that a version step implements, one on each side of the database schema upgrade.
 */
package de.cynomex.wfe.desktop.upgrade;

public interface UpgradeRoutine {
    public void beforeDatabaseUpgrade() throws Exception;
    public void afterDatabaseUpgrade() throws Exception;
}

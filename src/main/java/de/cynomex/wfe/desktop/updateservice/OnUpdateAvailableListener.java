/*
 * Callback that receives the version string UpdateAvailableService fetched from the server.
 */
package de.cynomex.wfe.desktop.updateservice;

public interface OnUpdateAvailableListener
{
    void onUpdateAvailable(String actualVersion);
}

/*
 * Callback that receives release-notes text read from disk by ReleaseNotesAvailableService.
 */
package de.cynomex.wfe.desktop.updateservice;

public interface OnReleaseNotesAvailableListener
{
    void onReleaseNotesAvailable(String releaseNotes);
}

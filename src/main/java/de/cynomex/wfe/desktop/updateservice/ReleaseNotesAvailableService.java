/*
 * A Runnable that hands release notes to its listener once per marker file. It does nothing unless
 * StorageUtil reports the marker. If the marker is there, it deletes the marker, reads the whole
 * release-notes file as UTF-8 when that file exists, and passes the text to the listener. Every
 * exception, including ones thrown by the listener, is caught and dropped.
 */
package de.cynomex.wfe.desktop.updateservice;

import de.cynomex.wfe.desktop.util.StorageUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class ReleaseNotesAvailableService implements Runnable
{
    private final OnReleaseNotesAvailableListener updateListener;
    private final String version;

    public ReleaseNotesAvailableService(OnReleaseNotesAvailableListener updateListener, String version)
    {
        this.updateListener = updateListener;
        this.version = version;
    }

    @Override
    public void run()
    {
        try
        {
            if (!StorageUtil.testReleaseNotesMarkerFile())
            {
                return;
            }
            // The marker is removed before the notes are read, so a failed read or a missing notes
            // file still uses up the marker; the notes are not offered again.
            deleteReleaseNotesMarkerFile();
            File releaseNotesFile = StorageUtil.getReleaseNotesFile();
            if (releaseNotesFile.exists())
            {
                // The whole file is read into memory and decoded as UTF-8 before the listener is
                // called, on the thread running this Runnable.
                String content = new String(Files.readAllBytes(Paths.get(releaseNotesFile.getPath())), "UTF-8");
                updateListener.onReleaseNotesAvailable(content);
            }
        }
        catch (Exception e)
        {

        }
    }

    private void deleteReleaseNotesMarkerFile() throws Exception
    {
        String filename = StorageUtil.getReleaseNotesMarkerFileName();
        Path path = Paths.get(filename);
        Files.delete(path);
    }
}

/*
 * A Runnable that asks the update server for the latest program version and tells a listener when
 * an update applies. The version is the first whitespace-separated token of the page at the
 * configured update URL. It is compared with the running version through WFEUtil.compareVersion.
 * The listener is called with the server's string only when that comparison is positive.
 */
package de.cynomex.wfe.desktop.updateservice;

import de.cynomex.wfe.desktop.util.WFEProperties;
import de.cynomex.wfe.desktop.util.WFEUtil;

import java.io.IOException;
import java.net.URL;
import java.util.Scanner;

public class UpdateAvailableService implements Runnable
{
    private final OnUpdateAvailableListener updateListener;

    public UpdateAvailableService(OnUpdateAvailableListener updateListener)
    {
        this.updateListener = updateListener;
    }

    private String getActualVersionFromServer()
    {
        try (Scanner scanner = new Scanner(new URL(WFEProperties.getInstance().getUpdateHtmlUrl()).openStream()))
        {
            return scanner.next();
        }
        catch (IOException ex)
        {
            // On a network or read failure the server version becomes "0", so the comparison runs
            // against "0" instead of aborting.
            return "0";
        }
    }

    @Override
    public void run()
    {
        String actualVersion = getActualVersionFromServer();
        String runningVersion = WFEProperties.getInstance().getProgramVersion();
        // Only a strictly positive result triggers the callback. Equal versions give no
        // notification.
        if (WFEUtil.compareVersion(runningVersion, actualVersion) > 0)
        {
            // A null listener is allowed; the check then ends with no effect.
            if (updateListener != null)
            {
                updateListener.onUpdateAvailable(actualVersion);
            }
        }
    }
}

/*
 * JavaFX Service whose task downloads the installer for one version into the storage root
 * directory. createTask builds the names: for version "2.1" it downloads the update URL plus
 * "EProtokolleUpdate-2.1.exe" to root/tempEProtokolleUpdate-2.1.exe. filePathName is set only when
 * createTask runs, so getFilePathName returns null until the service has started.
 */
package de.cynomex.wfe.desktop.updateservice;

import de.cynomex.wfe.desktop.task.FileDownloadTask;
import de.cynomex.wfe.desktop.util.StorageUtil;
import de.cynomex.wfe.desktop.util.WFEProperties;

import java.io.File;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

public class UpdateDownloadService extends Service<Boolean>
{
    private final String actualVersion;
    private String filePathName;


    public UpdateDownloadService(String actualVersion)
    {
        this.actualVersion = actualVersion;
    }

    @Override
    protected Task<Boolean> createTask()
    {
        String programName = "EProtokolleUpdate-" + actualVersion + ".exe";
        String updateUrl = WFEProperties.getInstance().getWfeUpdateUrl() + programName;
        // "temp" is joined directly to the file name with no separator, so the file lands in the
        // root directory with a "temp" prefix.
        filePathName = StorageUtil.getRootDirectory() + File.separator + "temp" + programName;
        return new FileDownloadTask(updateUrl, filePathName);
    }

    public String getFilePathName()
    {
        return filePathName;
    }
}

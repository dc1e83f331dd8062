/*
 * Drives a program update from download to launch. startUpdate creates an UpdateDownloadService
 * for the given version, shows a ProgressDialog bound to it, starts it and watches its state. On
 * SUCCEEDED the dialog closes, the downloaded installer is started, and the JavaFX platform and
 * the JVM exit. On FAILED, or if the installer cannot be started, the dialog closes and a generic
 * error alert appears.
 */
package de.cynomex.wfe.desktop.updateservice;

import de.cynomex.wfe.desktop.language.Translator;
import de.cynomex.wfe.desktop.ui.ProgressDialog;
import de.cynomex.wfe.desktop.util.DialogAlertUtil;

import java.io.IOException;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Worker;
import javafx.scene.control.Alert;

public class UpdateRunService
{
    private final String actualVersion;
    private UpdateDownloadService service;
    private ProgressDialog dialog;

    public UpdateRunService(String actualVersion)
    {
        this.actualVersion = actualVersion;
    }

    /**
     * Uses the dialog and service fields, which startUpdate assigns before the listener is
     * attached. The states between start and finish are ignored.
     */
    private final ChangeListener<Worker.State> downloadServiceStateListener = new ChangeListener<Worker.State>()
    {
        @Override
        public void changed(ObservableValue<? extends Worker.State> observable, Worker.State oldValue, Worker.State newValue)
        {
            switch (newValue)
            {
                case SUCCEEDED:
                    dialog.close();
                    startUpdateInstallation();
                    break;
                case FAILED:
                    dialog.close();
                    showErrorDialog();
                    break;
                default:
                    break;
            }
        }
    };

    private void showErrorDialog()
    {
        DialogAlertUtil.showAlert(Alert.AlertType.ERROR, Translator.getTranslation("updateDownload.title"), "Es ist ein Fehler aufgetreten");
    }

    public void startUpdate()
    {
        service = new UpdateDownloadService(actualVersion);
        dialog = new ProgressDialog(service);
        dialog.setTitle(Translator.getTranslation("updateDownloadRun.text"));
        dialog.show();
        service.start();
        // Service.start runs on the JavaFX thread and later state changes are delivered there too,
        // so SUCCEEDED and FAILED still reach a listener added right after start.
        service.stateProperty().addListener(downloadServiceStateListener);
    }

    private void startUpdateInstallation()
    {
        try
        {
            // The path comes from the download service's createTask, so it points at the file that
            // was just downloaded.
            ProcessBuilder pb = new ProcessBuilder(service.getFilePathName());
            pb.start();
            // The installer has been started before the application ends, so it keeps running
            // after both the JavaFX platform and the JVM shut down.
            Platform.exit();
            System.exit(0);
        }
        catch (IOException e)
        {
            showErrorDialog();
        }

    }
}

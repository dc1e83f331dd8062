/*
 * Shows a progress dialog while a PrintFormularTask prints the given protocols on its own thread,
 * then reacts to the task's integer result. startPrint stores the notifier, attaches the listener
 * and opens the dialog before starting the thread, so both exist when a result arrives. The
 * listener closes the dialog and then sends an "update" event to the notifier or shows an error
 * alert.
 */
package de.cynomex.wfe.desktop.serverservice;

import de.cynomex.wfe.desktop.language.Translator;
import de.cynomex.wfe.desktop.model.Protocol;
import de.cynomex.wfe.desktop.task.PrintFormularTask;
import de.cynomex.wfe.desktop.ui.ProgressDialog;
import de.cynomex.wfe.desktop.ui.basis.ApplicationController;
import de.cynomex.wfe.desktop.ui.basis.ProcessEvent;
import de.cynomex.wfe.desktop.util.DialogAlertUtil;

import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.scene.control.Alert;

/**
 * Service Class to call {@link PrintFormularTask}
 * 
 */
public class PrintFormularService {

    private final List<Protocol> protocols;
    private ApplicationController processNotifier;
    private ProgressDialog dialog;

    /**
     * ChangeListener from {@link PrintFormularTask}, will be called if print process ends
     */
    private final ChangeListener<Integer> printServiceStateListener = (observable, oldValue, newValue) -> {
        dialog.close();
        switch (newValue) {
            case 0:
                // startPrint takes the notifier as given, so it may be null.
                if (null != processNotifier) {
                    processNotifier.onNotifyEventReceived(new ProcessEvent("update"));
                }
                break;
            case 1:
                showErrorDialog();
                break;
            default:
                break;
        }
    };

    /**
     * Creates a new instance of PrintFormularService
     * 
     * @param protocols
     */
    public PrintFormularService(List<Protocol> protocols) {
        this.protocols = protocols;
    }

    /**
     * general error message dialog
     */
    private void showErrorDialog() {
        DialogAlertUtil.showAlert(Alert.AlertType.ERROR, Translator.getTranslation("protocolPrint.title"),
                "Es ist ein Fehler aufgetreten");
    }

    /**
     * Service call starts the task
     * 
     * @param processNotifier Receiver for proecess result
     */
    public void startPrint(ApplicationController processNotifier) {

        this.processNotifier = processNotifier;

        PrintFormularTask task = new PrintFormularTask(protocols);
        task.valueProperty().addListener(printServiceStateListener);
        dialog = new ProgressDialog(task);
        dialog.setTitle(Translator.getTranslation("protocolPrintRun.text"));
        dialog.show();

        // Each call creates a new task and thread, because a JavaFX Task can run only once.
        Thread printServiceThread = new Thread(task);
        printServiceThread.start();

    }
}

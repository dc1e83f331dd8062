/*
 * Dialog that starts a synchronisation run once no customer lacks a customer number. save checks
 * that precondition through CustomerDAO and shows a warning and stops if it fails. Otherwise it
 * creates a new SynchronisationService, giving it this controller, and starts it. The outcome
 * arrives in onNotifyEventReceived as an event string whose tail is a numeric result code. That
 * method closes the dialog, maps the code to a translated message and shows it on the JavaFX
 * thread through showResultDialog. beanToPage and initialize have empty bodies, so opening the
 * dialog only shows the FXML layout.
 */
package de.cynomex.wfe.desktop.ui.service;

import de.cynomex.wfe.desktop.dao.CustomerDAO;
import de.cynomex.wfe.desktop.language.Translator;
import de.cynomex.wfe.desktop.synchronisation.SynchronisationService;
import de.cynomex.wfe.desktop.synchronisation.SynchronisationTask;
import de.cynomex.wfe.desktop.ui.WFEApplication;
import de.cynomex.wfe.desktop.ui.basis.BasisController;
import de.cynomex.wfe.desktop.ui.basis.DialogController;
import de.cynomex.wfe.desktop.ui.basis.ProcessEvent;
import de.cynomex.wfe.desktop.util.DialogAlertUtil;

import java.io.IOException;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.BorderPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SynchronisationDialogController extends BasisController
{
    /**
     * Replaced by a new instance on every save; the field keeps the current run's service
     * referenced while it works.
     */
    private SynchronisationService syncService;

    public static WFEApplication newInstance()
    {
        WFEApplication application = null;
        try
        {
            FXMLLoader loader = new FXMLLoader(SynchronisationDialogController.class.getResource("SynchronisationDialog.fxml"), Translator.getInstance().getResourceBundle());
            BorderPane synchronisationDialog = loader.load();
            SynchronisationDialogController controller = loader.getController();
            application = new WFEApplication("", synchronisationDialog, controller);
        }
        catch (IOException e)
        {
            DialogController.getInstance().handleException(e);
        }
        return application;
    }

    private static final Logger logger = LoggerFactory.getLogger(SynchronisationDialogController.class);
    @FXML
    private Button pbSave;
    @FXML
    private Button pbCancel;
    @FXML
    private RadioButton rbWLAN;
    @FXML
    private ToggleGroup group;
    @FXML
    private RadioButton rbPortalServer;

    private void beanToPage()
    {

    }

    @FXML
    private void cancel()
    {
        DialogController.getInstance().closeDialog();
    }

    @FXML
    private void initialize()
    {

    }

    @FXML
    private void save() throws Exception
    {
        CustomerDAO dao = new CustomerDAO();
        if (dao.hasCustomersWithoutCustomerNumber())
        {
            // The check runs before any service is created, so a blocked attempt leaves
            // syncService as it was.
            DialogAlertUtil.showAlert(Alert.AlertType.WARNING, Translator.getTranslation("synchronisation.title"), "Es sind Kunden ohne Kundennummer vorhanden. Synchronisation kann nicht gestartet werden");
            return;
        }
        // The controller itself is handed to the service, which ties the run to this dialog
        // instance.
        syncService = new SynchronisationService(this);
        syncService.startSynchronisation();
    }

    @Override
    public void onNotifyEventReceived(ProcessEvent eventObject)
    {
        // the result code follows the first character of the event
        int result = new Integer(eventObject.getEvent().substring(1));
        // The dialog is closed before the result alert is built, so the message appears on its
        // own. A tail that is not numeric would already have thrown in the parse above, so the
        // dialog would stay open.
        DialogController.getInstance().closeDialog();
        // The codes are checked in this order against the SynchronisationTask constants. Any value
        // matching none of them falls to the final branch and shows the OK text. For example, an
        // event "x7" gives 7; if 7 is none of the four constants, the success message appears.
        if (result == SynchronisationTask.timeoutResult)
        {
            showResultDialog(Translator.getTranslation("syncronisationResultTimeout.text"));
        }
        else if (result == SynchronisationTask.exceptionResult)
        {
            showResultDialog(Translator.getTranslation("syncronisationResultException.text"));
        }
        else if (result == SynchronisationTask.protocolVersionDesktopWrong)
        {
            showResultDialog(Translator.getTranslation("syncronisationResultProtocolVersionDesktop.text"));
        }
        else if (result == SynchronisationTask.protocolVersionTabletWrong)
        {
            showResultDialog(Translator.getTranslation("syncronisationResultProtocolVersionTablet.text"));
        }
        else
        {
            showResultDialog(Translator.getTranslation("syncronisationResultOk.text"));
        }
    }

    private void showResultDialog(String message)
    {
        // runLater makes sure the alert is shown on the JavaFX application thread, whatever thread
        // delivered the event.
        Platform.runLater(new Runnable()
        {
            @Override
            public void run()
            {
                DialogAlertUtil.showAlert(Alert.AlertType.INFORMATION, Translator.getTranslation("synchronisation.title"), message);
            }
        });

    }

    @Override
    public void startApplication()
    {
        beanToPage();
    }
}

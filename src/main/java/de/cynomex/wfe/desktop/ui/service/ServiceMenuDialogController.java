/*
 * Builds the service-menu dialog from FXML and wraps it in a WFEApplication, the same way the
 * other dialog controllers do. Its one real action, bound from the layout, starts the external
 * program cynomexQS.exe and then closes the dialog. beanToPage and initialize have empty bodies,
 * so startApplication changes nothing on screen. Any load or launch error is passed to
 * DialogController.handleException, which reports it through the shared dialog handling.
 */
package de.cynomex.wfe.desktop.ui.service;

import de.cynomex.wfe.desktop.language.Translator;
import de.cynomex.wfe.desktop.ui.WFEApplication;
import de.cynomex.wfe.desktop.ui.basis.BasisController;
import de.cynomex.wfe.desktop.ui.basis.DialogController;

import java.io.IOException;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.BorderPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceMenuDialogController extends BasisController
{
    /**
     * Returns null when the FXML cannot be loaded, so callers must check the result before using
     * it.
     */
    public static WFEApplication newInstance()
    {
        WFEApplication application = null;
        try
        {
            FXMLLoader loader = new FXMLLoader(ServiceMenuDialogController.class.getResource("ServiceMenuDialog.fxml"), Translator.getInstance().getResourceBundle());
            BorderPane serviceMenuDialog = loader.load();
            ServiceMenuDialogController controller = loader.getController();
            application = new WFEApplication("", serviceMenuDialog, controller);
        }
        catch (IOException e)
        {
            DialogController.getInstance().handleException(e);
        }
        return application;
    }

    private static final Logger logger = LoggerFactory.getLogger(ServiceMenuDialogController.class);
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
    private void teamviewer() throws Exception
    {
       try
       {
            // A bare program name is resolved by the operating system, from the working directory
            // or the search path. start() does not wait for the program to finish.
            ProcessBuilder teamviewer = new ProcessBuilder("cynomexQS.exe");
            teamviewer .start();
       } catch (Exception e) {

           e.printStackTrace();
           DialogController.getInstance().handleException(e);
       }
        // This call sits outside the try block, so the dialog closes whether the launch succeeded
        // or failed.
        DialogController.getInstance().closeDialog();
    }

    @Override
    public void startApplication()
    {
        beanToPage();
    }
}

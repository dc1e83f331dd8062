/*
 * Loads the release-notes dialog from its FXML layout using the translator's resource bundle, then
 * stores the given text on the controller that the loader created and wraps both in a
 * WFEApplication. The text reaches the WebView only when startApplication calls beanToPage. The
 * cancel handler closes the dialog through the shared DialogController. If loading fails, the
 * exception goes to DialogController and newInstance returns null.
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
import javafx.scene.layout.BorderPane;
import javafx.scene.web.WebView;

public class ReleaseNotesDialogController extends BasisController
{
    private String releaseNotes;
    @FXML
    private Button pbCancel;
    @FXML
    private WebView webView;

    public static WFEApplication newInstance(String releaseNotes)
    {
        WFEApplication application = null;
        try
        {
            FXMLLoader loader = new FXMLLoader(ReleaseNotesDialogController.class.getResource("ReleaseNotesDialog.fxml"), Translator.getInstance().getResourceBundle());
            BorderPane releaseNotesDialog = loader.load();
            ReleaseNotesDialogController controller = loader.getController();
            // The controller only exists after load, so the notes must be set here, on the
            // instance the loader built, rather than passed in earlier.
            controller.releaseNotes = releaseNotes;
            application = new WFEApplication("", releaseNotesDialog, controller);
        }
        catch (IOException e)
        {
            DialogController.getInstance().handleException(e);
        }
        return application;
    }

    private void beanToPage()
    {
        // WebEngine.loadContent renders the string as HTML by default, so markup in the notes file
        // is shown formatted rather than as plain text.
        webView.getEngine().loadContent(releaseNotes);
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

    @Override
    public void startApplication()
    {
        beanToPage();
    }
}

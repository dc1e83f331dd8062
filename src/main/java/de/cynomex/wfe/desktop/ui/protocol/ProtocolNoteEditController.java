/*
 * Edits the description and the text of a protocol note in a dialog. newInstance loads the FXML
 * view and injects the protocol, the note and an optional notifier, and startApplication copies
 * the note into the fields. On save, both fields must be non-empty; the values are then written
 * back into the note and the protocol is updated through ProtocolDAO. After that the notifier
 * receives an "update" event and the dialog closes. Cancel closes the dialog without writing
 * anything back.
 */
package de.cynomex.wfe.desktop.ui.protocol;

import de.cynomex.foundation.string.StringUtils;
import de.cynomex.wfe.desktop.dao.ProtocolDAO;
import de.cynomex.wfe.desktop.language.Translator;
import de.cynomex.wfe.desktop.model.Protocol;
import de.cynomex.wfe.desktop.model.ProtocolNote;
import de.cynomex.wfe.desktop.ui.WFEApplication;
import de.cynomex.wfe.desktop.ui.basis.ApplicationController;
import de.cynomex.wfe.desktop.ui.basis.BasisController;
import de.cynomex.wfe.desktop.ui.basis.DialogController;
import de.cynomex.wfe.desktop.ui.basis.ProcessEvent;

import java.io.IOException;
import java.util.Collections;

import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProtocolNoteEditController extends BasisController {

    private static final Logger logger = LoggerFactory.getLogger(ProtocolNoteEditController.class);

    @FXML
    private Button pbSave;
    @FXML
    private Button pbCancel;
    /*
     * Page fields
     */

    @FXML
    private TextArea taNote;
    @FXML
    private TextField dfDescription;

    private Protocol protocol;
    private ProtocolNote protocolNote;
    private ApplicationController processNotifier;



    /**
     * Returns null when the FXML cannot be loaded, after the exception has been reported. The
     * fields are set after load(), so startApplication is the first point where they can be used.
     */
    public static WFEApplication newInstance(ApplicationController processNotifier, Protocol protocol, ProtocolNote protocolNote) {
        WFEApplication application = null;

        try {
            FXMLLoader loader = new FXMLLoader(ProtocolNoteEditController.class.getResource("ProtocolNoteEdit.fxml"), Translator.getInstance().getResourceBundle());
            BorderPane noteEdit = loader.load();

            ProtocolNoteEditController controller = loader.getController();
            controller.protocol = protocol;
            controller.processNotifier = processNotifier;
            controller.protocolNote = protocolNote;
            application = new WFEApplication("", noteEdit, controller);
        } catch (IOException e) {
            DialogController.getInstance().handleException(e);
        }
        return application;
    }

    private void beanToPage() {
        // A null description is shown as an empty field.
        dfDescription.setText(StringUtils.nullToEmptyString(protocolNote.getDescription()));
        taNote.setText(protocolNote.getNote());
    }

    @FXML
    private void cancel() {
        DialogController.getInstance().closeDialog();
    }

    @FXML
    private void initialize() {
    }

    private void pageToBean() {
        protocolNote.setDescription(dfDescription.getText());
        protocolNote.setNote(taNote.getText());
    }

    @FXML
    private void save() throws IOException {
        // Invalid input leaves the dialog open and the note unchanged.
        if (!checkInput()) {
            //fehlerhaft Felder sind rot umrandet, Rückkehr zu Bearbeiten
            return;
        }

        // Copies the field values into the note before the protocol is updated.
        pageToBean();

        updateProtocol();

        if (processNotifier != null) {
            processNotifier.onNotifyEventReceived(new ProcessEvent("update"));
        }
        DialogController.getInstance().closeDialog();
    }

    /**
     * Zeigt fehlerhafte Inhalte durch rote Umrandung.
     */
    private boolean checkInput() {
        // Checks both fields every time so that each empty one gets marked. The "error" class is
        // added at most once, and removeAll clears any copies of it. An empty note with a filled
        // description marks only the note and returns false.
        boolean rc = true;
        ObservableList<String> styleClass = taNote.getStyleClass();
        ObservableList<String> styleClassDesc = dfDescription.getStyleClass();

        if (StringUtils.isNullOrEmpty(taNote.getText())) {
            if (!styleClass.contains("error")) {
                styleClass.add("error");
            }

            rc = false;
        } else {
            styleClass.removeAll(Collections.singleton("error"));
        }
        if (StringUtils.isNullOrEmpty(dfDescription.getText())) {
            if (!styleClassDesc.contains("error")) {
                styleClassDesc.add("error");
            }

            rc = false;
        } else {
            styleClassDesc.removeAll(Collections.singleton("error"));
        }

        return rc;
    }

    @Override
    public void startApplication() {
        beanToPage();
    }

    private void updateProtocol() {
       // Only the protocol given to newInstance is passed to the DAO, not the note object.
       ProtocolDAO protocolDAO = new ProtocolDAO();
       protocolDAO.update(protocol);
    }

}

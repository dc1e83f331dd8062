/*
 * Edits the description of one protocol attachment, either a photo or a PDF, which is held in a
 * ProtocolAttachmentDataBean. newInstance loads the FXML view, injects the protocol and the bean,
 * and stores the notifier through the inherited setProcessNotifier. startApplication shows the
 * description and focuses the field. On save, the description must be non-empty; it is then copied
 * into the bean, on to the underlying attachment object, and persisted by updating the protocol.
 * Afterwards an "update" event is sent to the notifier and the dialog closes.
 */
package de.cynomex.wfe.desktop.ui.protocol;

import de.cynomex.foundation.string.StringUtils;
import de.cynomex.wfe.desktop.dao.ProtocolDAO;
import de.cynomex.wfe.desktop.databeans.ProtocolAttachmentDataBean;
import de.cynomex.wfe.desktop.language.Translator;
import de.cynomex.wfe.desktop.model.Protocol;
import de.cynomex.wfe.desktop.model.ProtocolFileAttachment;
import de.cynomex.wfe.desktop.model.ProtocolPhoto;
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
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProtocolPhotoEditController extends BasisController {

    private static final Logger logger = LoggerFactory.getLogger(ProtocolPhotoEditController.class);

    @FXML
    private Button pbSave;
    @FXML
    private Button pbCancel;
    /*
     * Page fields
     */

    @FXML
    private TextField dfDescription;

    private boolean isCreate;
    private Protocol protocol;
    private ProtocolAttachmentDataBean protocolAttachment;



    /**
     * Returns null when the FXML cannot be loaded, after the exception has been reported. The
     * injected fields are set only after load(), so initialize cannot use them.
     */
    public static WFEApplication newInstance(ApplicationController processNotifier, Protocol protocol, ProtocolAttachmentDataBean protocolAttachment) {
        WFEApplication application = null;

        try {
            FXMLLoader loader = new FXMLLoader(ProtocolPhotoEditController.class.getResource("ProtocolPhotoEdit.fxml"), Translator.getInstance().getResourceBundle());
            BorderPane photoEdit = loader.load();

            ProtocolPhotoEditController controller = loader.getController();
            controller.protocol = protocol;
            controller.protocolAttachment = protocolAttachment;
            controller.setProcessNotifier(processNotifier);
            application = new WFEApplication("", photoEdit, controller);
        } catch (IOException e) {
            DialogController.getInstance().handleException(e);
        }
        return application;
    }

    private void beanToPage() {
        // Unlike the note dialog, the description is passed to setText without converting null to
        // an empty string.
        dfDescription.setText(protocolAttachment.getDescription());
    }

    @FXML
    private void cancel() {
        DialogController.getInstance().closeDialog();
    }

    /**
     * Zeigt fehlerhafte Inhalte durch rote Umrandung.
     */
    private boolean checkInput() {
        // An empty description adds the "error" style class at most once. A filled description
        // removes every copy of it, so a corrected field loses its red border on the next save.
        boolean rc = true;
        ObservableList<String> styleClass = dfDescription.getStyleClass();

        if (StringUtils.isNullOrEmpty(dfDescription.getText())) {
            if (!styleClass.contains("error")) {
                styleClass.add("error");
            }

            rc = false;
        } else {
            styleClass.removeAll(Collections.singleton("error"));
        }

        return rc;
    }

    @FXML
    private void initialize() {
    }

    private void pageToBean() {
        protocolAttachment.setDescription(dfDescription.getText());
    }

    @FXML
    private void save() {
        if(!checkInput()) {
            return;
        }
        // pageToBean must run before updateProtocol, which copies the description from the data
        // bean onto the attachment object.
        pageToBean();
        updateProtocol();
        // The notifier is optional. Without one, the save still happens and the dialog still
        // closes.
        if(getProcessNotifier()!=null) {
            getProcessNotifier().onNotifyEventReceived(new ProcessEvent("update"));
        }
        DialogController.getInstance().closeDialog();
    }

    @Override
    public void startApplication() {
        beanToPage();

        // Focus is requested after the text is set, so the user can start editing the description
        // straight away.
        dfDescription.requestFocus();
    }

    private void updateProtocol() {
        ProtocolDAO dao = new ProtocolDAO();
        // Only the PHOTO and PDF types copy the description on to the attachment object. For any
        // other type nothing is copied, but the protocol is still updated.
        switch(protocolAttachment.getAttachmentType()) {
            case PHOTO:
                ((ProtocolPhoto)protocolAttachment.getAttachmentObject()).setDescription(protocolAttachment.getDescription());
                break;
            case PDF:
                ((ProtocolFileAttachment)protocolAttachment.getAttachmentObject()).setDescription(protocolAttachment.getDescription());
                break;
        }
        dao.update(protocol);
    }

}

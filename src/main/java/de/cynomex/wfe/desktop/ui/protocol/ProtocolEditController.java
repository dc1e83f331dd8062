/*
 * Edits a protocol's header fields (inspector, number, description and test dates) in a dialog,
 * then creates, copies or updates the protocol. newInstance loads the FXML and wires the
 * controller. For a copy, newInstance swaps in a fresh Protocol of the currently active type for
 * the same key. startApplication decides between create and update and fills the page. save
 * validates the input, writes the fields back and persists through ProtocolDAO, sets up key-value
 * data for new non-dynamic protocols, notifies the caller and closes the dialog; for copies into a
 * dynamic type it then opens the HTML fill dialog seeded from the source protocol.
 */
package de.cynomex.wfe.desktop.ui.protocol;

import de.cynomex.foundation.object.GUID;
import de.cynomex.foundation.string.StringUtils;
import de.cynomex.wfe.desktop.dao.ProtocolDAO;
import de.cynomex.wfe.desktop.dao.ProtocolTypeDAO;
import de.cynomex.wfe.desktop.databeans.DatepickerCheckerResultBean;
import de.cynomex.wfe.desktop.language.Translator;
import de.cynomex.wfe.desktop.model.Customer;
import de.cynomex.wfe.desktop.model.P003CopyMapper2Dynamic;
import de.cynomex.wfe.desktop.model.Project;
import de.cynomex.wfe.desktop.model.Protocol;
import de.cynomex.wfe.desktop.model.ProtocolData;
import de.cynomex.wfe.desktop.model.ProtocolJsonData;
import de.cynomex.wfe.desktop.model.ProtocolType;
import de.cynomex.wfe.desktop.ui.WFEApplication;
import de.cynomex.wfe.desktop.ui.basis.ApplicationController;
import de.cynomex.wfe.desktop.ui.basis.BasisController;
import de.cynomex.wfe.desktop.ui.basis.DialogController;
import de.cynomex.wfe.desktop.ui.basis.ProcessEvent;
import de.cynomex.wfe.desktop.util.StorageUtil;
import de.cynomex.wfe.desktop.util.WFEUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProtocolEditController extends BasisController {

    private final static Logger logger = LoggerFactory.getLogger(ProtocolEditController.class);

    @FXML
    private Button pbSave;
    @FXML
    private Button pbCancel;
    @FXML
    private TextField dfProtcol;
    @FXML
    private TextField dfInspector;
    @FXML
    private TextField dfDescription;
    @FXML
    private TextField dfNumber;
    @FXML
    private Label lblVersion;
    @FXML
    private DatePicker dfDateTest;
    @FXML
    private DatePicker dfDateNextTest;

    /**
     * Set in startApplication when the protocol has no id or is a copy; it selects create over
     * update in updateProtocol and makes save call initKeyValueFile.
     */
    private boolean isCreate;
    /**
     * May be cleared in newInstance even when a copy was requested; see the type check there.
     */
    private boolean isCopy;
    private Customer customer;
    private Project project;
    private Protocol protocol;
    /**
     * The protocol passed to newInstance: the source for a copy, otherwise the very same object as
     * protocol.
     */
    private Protocol oldProtocol;
    private ApplicationController processNotifier;
    /**
     * Filled by checkInput from the date editors and copied into the protocol by pageToBean; null
     * when the editor is empty.
     */
    private Date dateTest;
    private Date dateNextTest;

    /**
     * Returns null when the FXML cannot be loaded; the IOException goes to the dialog handler
     * instead.
     */
    public static WFEApplication newInstance(ApplicationController processNotifier,
                                             Customer customer, Project project, Protocol protocol, boolean isCopy) {

        WFEApplication application = null;
        try {
            FXMLLoader loader = new FXMLLoader(ProtocolEditController.class.getResource("ProtocolEdit.fxml"), Translator.getInstance().getResourceBundle());
            BorderPane protocolEdit = loader.load();
            ProtocolEditController controller = (ProtocolEditController) loader.getController();
            controller.customer = customer;
            controller.project = project;
            controller.protocol = protocol;
            controller.processNotifier = processNotifier;
            controller.isCopy = isCopy;
            controller.oldProtocol = protocol;

            // The copy takes only customer, inspector and project from the source, so number,
            // description and dates start empty; its type is the active one for the same protocol
            // key, which may be newer than the source's type.
            if (isCopy) {
                Protocol newProtocol = new Protocol();
                newProtocol.setCustomer(protocol.getCustomer());
                newProtocol.setInspector(protocol.getInspector());
                newProtocol.setProject(protocol.getProject());
                ProtocolTypeDAO protocolTypeDao = new ProtocolTypeDAO();
                ProtocolType activeProtocolType = protocolTypeDao.findActive(protocol.getType().getProtocolKey());
                newProtocol.setType(activeProtocolType);
                // A copy from a non-dynamic type into a dynamic one keeps its copy flag only for
                // P003, which save maps with P003CopyMapper2Dynamic; for other keys the flag is
                // cleared, so the fresh protocol is saved as a plain new one and no fill dialog
                // with copied data follows.
                if (!protocol.getType().isDynamicProtocol() && newProtocol.getType().isDynamicProtocol() && !protocol.getType().getProtocolKey().equals("P003")) {
                    controller.isCopy = false;
                }

                controller.protocol = newProtocol;
            }

            application = new WFEApplication("", protocolEdit, controller);
        } catch (IOException e) {
            DialogController.getInstance().handleException(e);
        }
        return application;
    }

    private void beanToPage() {
        dfProtcol.setText(this.protocol.getType().getName());
        dfInspector.setText(this.protocol.getInspector());
        dfNumber.setText(this.protocol.getNumber());
        dfDescription.setText(this.protocol.getDescription());
        dfDateTest.setValue(WFEUtil.date2LocalDateOrNull(this.protocol.getDateOfTest()));
        dfDateNextTest.setValue(WFEUtil.date2LocalDateOrNull(this.protocol.getDateOfNextTest()));

        // Example: type version 3 with id 42 shows V3-42, while an unsaved protocol shows V3-.
        String id = ((this.protocol.getId() == null) ? "" : this.protocol.getId().toString());
        lblVersion.setText("V" + this.protocol.getType().getVersion().toString() + "-" + id);
    }
    @FXML
    private void cancel() {
        DialogController.getInstance().closeDialog();
    }

    private boolean checkInput() {
        boolean rc = true;

        // check required field
        ObservableList<String> styleClass = dfNumber.getStyleClass();
        if (StringUtils.isNullOrEmpty(dfNumber.getText())) {
            if (!styleClass.contains("error")) styleClass.add("error");
            rc = false;
        } else {
            styleClass.removeAll(Collections.singleton("error"));
        }

        // check dates
        DatepickerCheckerResultBean resultBean = testDate(dfDateTest);
        // A bad test date returns at once, so the next-test date is neither checked nor restyled
        // in that call.
        if (!resultBean.isGoodDate) return false;
        dateTest = resultBean.returnDate;

        resultBean = testDate(dfDateNextTest);
        if (!resultBean.isGoodDate) return false;
        dateNextTest = resultBean.returnDate;

        return rc;
    }

    /**
     * Reads the editor's raw text rather than the picker's value, so text typed but not yet
     * committed is still checked; empty text is valid and yields a null date.
     */
    private DatepickerCheckerResultBean testDate(DatePicker datePicker) {
        ObservableList<String> styleClass = datePicker.getStyleClass();
        DatepickerCheckerResultBean resultBean = new DatepickerCheckerResultBean();
        resultBean.isGoodDate = true;
        try {
            if (datePicker.getEditor().getText().isEmpty()) {
                resultBean.returnDate = null;
            } else {
                // The date must be a real date in dd.MM.yyyy form with nothing after it. Any parse
                // error marks the field as invalid.
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
                dateFormat.setLenient(false);
                // With a ParsePosition, parse returns null on failure instead of throwing and
                // leaves the index at 0, so the length check below turns a failed parse into an
                // exception too. Example: 01.02.2024x stops at index 10 of 11.
                ParsePosition position = new ParsePosition(0);
                resultBean.returnDate = dateFormat.parse(datePicker.getEditor().getText(), position);
                if (position.getIndex() != datePicker.getEditor().getText().length()) {
                    throw new ParseException(datePicker.getEditor().getText(), position.getIndex());
                }
            }
        } catch (Exception e) {
            if (!styleClass.contains("error")) styleClass.add("error");
            resultBean.isGoodDate = false;
            return resultBean;
        }
        styleClass.removeAll(Collections.singleton("error"));
        return resultBean;
    }

    @FXML
    private void initialize() {
    }

    /**
     * Only non-dynamic protocol types get key-value data here, built from oldProtocol and the
     * customer with the copy flag passed through.
     */
    private void initKeyValueFile(boolean isCopy) throws IOException {
        if (!this.protocol.getType().isDynamicProtocol()) {
            ProtocolData data = new ProtocolData(this.protocol);
            data.initKeyValues(oldProtocol, customer, isCopy);
        }
    }

    /**
     * The dates come from the fields checkInput filled, not from the pickers, so checkInput must
     * run first.
     */
    private void pageToBean() {
        this.protocol.setInspector(dfInspector.getText());
        this.protocol.setNumber(dfNumber.getText());
        this.protocol.setDescription(dfDescription.getText());
        try {
            this.protocol.setDateOfTest(this.dateTest);
        } catch (Exception e) {
        }
        try {
            this.protocol.setDateOfNextTest(this.dateNextTest);
        } catch (Exception e) {
        }
    }

    @FXML
    private void save() throws IOException {
        // Order matters: checkInput fills the date fields, pageToBean copies them into the
        // protocol, and updateProtocol persists it before key-value data is set up and attachments
        // are copied into the protocol's directory.
        if (!checkInput()) return;
        pageToBean();
        updateProtocol();

        if (isCreate) {
            initKeyValueFile(isCopy);
        }

        if (processNotifier != null) {
            processNotifier.onNotifyEventReceived(new ProcessEvent("update"));
        }
        DialogController.getInstance().closeDialog();

        // Runs after the dialog is closed; the fill dialog is opened through Platform.runLater, so
        // it is shown from a later pass of the FX thread rather than inside this handler.
        if (isCopy && this.protocol.getType().isDynamicProtocol()) {
            if (this.protocol.getType().getProtocolKey().equals("P003") && !oldProtocol.getType().isDynamicProtocol()) {
                String initialData = P003CopyMapper2Dynamic.map2DynamicProtocol(this.oldProtocol);
                Platform.runLater(() -> {
                    WFEApplication fillApplication = ProtocolFillHtmlController.newInstance(this.protocol, initialData);
                    DialogController.getInstance().openDialog(fillApplication, true);
                });
            } else {
                // For every other copy, the source's stored JSON, or null when it has none,
                // becomes the initial data of the new protocol's fill dialog.
                ProtocolJsonData copyData = new ProtocolJsonData(this.oldProtocol);
                String initialData = copyData.getJson().orElse(null);
                Platform.runLater(() -> {
                    WFEApplication fillApplication = ProtocolFillHtmlController.newInstance(this.protocol, initialData);
                    DialogController.getInstance().openDialog(fillApplication, true);
                });

                // P013 attachments are copied right away, while the fill dialog is still queued.
                if (this.protocol.getType().getProtocolKey().equals("P013")) {
                    copyAttachmentsP013(this.protocol, this.oldProtocol);
                }
            }
        }
    }

    /**
     * Copies every entry below the source protocol's attachment directory to the same relative
     * path under the new protocol's directory, replacing existing files. An IOException while
     * copying a single entry is rethrown as a RuntimeException and leaves this method; one from
     * resolving or walking the directories is only printed.
     */
    private void copyAttachmentsP013(Protocol protocol, Protocol oldProtocol) {
        try {
            Path newAttachmentPath = StorageUtil.getProtocolAttachmentDirectory(protocol.getId());
            Path oldAttachmentPath = StorageUtil.getProtocolAttachmentDirectory(oldProtocol.getId());

            try (Stream<Path> paths = Files.walk(oldAttachmentPath)) {
                paths.forEach(sourcePath -> {
                    try {
                        Path targetPath = newAttachmentPath.resolve(oldAttachmentPath.relativize(sourcePath));
                        Files.copy(sourcePath, targetPath, StandardCopyOption.REPLACE_EXISTING);
                    } catch (IOException ex) {
                        throw new RuntimeException(ex);
                    }
                });
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void startApplication() {
        // A protocol without an id has never been stored, so it is created.
        if (this.protocol.getId() == null) isCreate = true;
        if (isCopy) {
            // Makes sure a copy carries no id, so it is stored as a new record rather than over
            // the source.
            this.protocol.setId(null);
            isCreate = true;
        }
        beanToPage();
        // Focus goes to the number, the only required field.
        dfNumber.requestFocus();
    }

    private void updateProtocol() {

        ProtocolDAO protocolDAO = new ProtocolDAO();

        // save protocol
        if (isCreate || isCopy) {
            // New protocols and copies get the dialog's customer and a fresh time-based UID; when
            // a project is given, the protocol is also added to that project's protocol list
            // before being created.
            this.protocol.setCustomer(this.customer);
            this.protocol.setUid(GUID.timeBasedUUID().toRFCString());
            if (project != null) {
                this.protocol.setProject(this.project);
                this.project.getProtocols().add(this.protocol);
            }
            protocolDAO.create(this.protocol);
        } else {
            protocolDAO.update(this.protocol);
        }

    }


}

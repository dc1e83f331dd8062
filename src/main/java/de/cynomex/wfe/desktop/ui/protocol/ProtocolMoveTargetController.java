/*
 * Lists the places a group of selected protocols can be moved to and carries out the move the user
 * picks. newInstance loads the FXML view and injects the customer, the protocols and an optional
 * notifier, and startApplication then fills the table from them. Picking a project id, or the
 * null-id entry that detaches the protocols from their project, updates every protocol through
 * ProtocolDAO, closes the dialog and fires an "update" event. Picking id 0, the meter entry, asks
 * for confirmation, builds customer and device DTOs from the protocols' JSON data, starts an
 * external client program and sends the data on a background thread.
 */
package de.cynomex.wfe.desktop.ui.protocol;

import de.cynomex.wfe.desktop.dao.ProjectDAO;
import de.cynomex.wfe.desktop.dao.ProtocolDAO;
import de.cynomex.wfe.desktop.language.Translator;
import de.cynomex.wfe.desktop.meter.GossenCustomerDto;
import de.cynomex.wfe.desktop.meter.GossenDeviceDto;
import de.cynomex.wfe.desktop.meter.GossenMeterResultData;
import de.cynomex.wfe.desktop.meter.MeterDataTask;
import de.cynomex.wfe.desktop.meter.MeterDataTaskResult;
import de.cynomex.wfe.desktop.model.Customer;
import de.cynomex.wfe.desktop.model.Project;
import de.cynomex.wfe.desktop.model.Protocol;
import de.cynomex.wfe.desktop.model.ProtocolJsonData;
import de.cynomex.wfe.desktop.ui.WFEApplication;
import de.cynomex.wfe.desktop.ui.basis.ApplicationController;
import de.cynomex.wfe.desktop.ui.basis.BasisController;
import de.cynomex.wfe.desktop.ui.basis.DialogController;
import de.cynomex.wfe.desktop.ui.basis.ProcessEvent;
import de.cynomex.wfe.desktop.util.DialogAlertUtil;
import de.cynomex.wfe.desktop.util.WFEProperties;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;

import net.minidev.json.JSONObject;
import net.minidev.json.parser.JSONParser;

public class ProtocolMoveTargetController extends BasisController {

    @FXML
    private Button pbCancel;
    @FXML
    private Button pbMove;
    @FXML
    private Node rootLayout;
    @FXML
    private TableView<ColumnDto> targetTable;

    /**
     * One table row: the text shown and the target id. A null projectId means "no project", 0
     * means the meter, and any other value is a project id.
     */
    public class ColumnDto {
        private String descriptionText;
        private Integer projectId;

        public ColumnDto(String descriptionText, Integer projectId) {
            this.descriptionText = descriptionText;
            this.projectId = projectId;
        }

        /**
         * PropertyValueFactory("descriptionText") finds this getter by reflection, so renaming it
         * would leave the column empty.
         */
        public String getDescriptionText() {
            return descriptionText;
        }

        public Integer getProjectId() {
            return projectId;
        }
    }



    /**
     * Returns null when the FXML cannot be loaded, after the exception has been reported. The
     * fields are set after load(), so they are still null during initialize(). Anything that reads
     * them has to wait for startApplication.
     */
    public static WFEApplication newInstance(ApplicationController processNotifier, Customer customer, List<Protocol>selectedProtocols) {
        WFEApplication application = null;

        try {
            FXMLLoader loader = new FXMLLoader(ProtocolMoveTargetController.class.getResource("ProtocolMoveTarget.fxml"), Translator.getInstance().getResourceBundle());
            BorderPane moveTarget = loader.load();

            ProtocolMoveTargetController controller = loader.getController();
            controller.customer = customer;
            controller.selectedProtocols = selectedProtocols;
            controller.processNotifier = processNotifier;
            application = new WFEApplication("", moveTarget, controller);
        } catch (IOException e) {
            DialogController.getInstance().handleException(e);
        }
        return application;
    }

    /**
     * Backs the table. createTargets clears and refills it, and refreshTable hands it to the view.
     */
    private ObservableList<ColumnDto> data = FXCollections.observableArrayList();
    @FXML
    private TableColumn<ColumnDto, String> descriptionColumn;

    /**
     * Abfrageobjekte
     */
    private Customer customer;
    private List<Protocol> selectedProtocols;

    /**
     * Optional. When it is null, the move runs but nobody is told about it.
     */
    private ApplicationController processNotifier;

    @FXML
    private void onCancelClicked() {
        DialogController.getInstance().closeDialog();
    }

    @FXML
    private void onMoveClicked() {
        // With no selection the loop is skipped, but the dialog is still closed and the "update"
        // event still fires.
        ColumnDto columnDto = targetTable.getSelectionModel().getSelectedItem();
        if(columnDto!=null) {
            // The meter target moves nothing locally. The method returns here, so the dialog stays
            // open if the user declines the transfer.
            if(columnDto.getProjectId()!=null && columnDto.getProjectId() == 0) {
                askTransferProtocolsToMeter();
                return;
            }
            for (Protocol protocol : selectedProtocols) {
                ProtocolDAO protocolDAO = new ProtocolDAO();
                // The null-id row detaches each protocol from its project.
                if (columnDto.getProjectId() == null) {
                    protocol.setProject(null);
                } else {
                    ProjectDAO projectDAO = new ProjectDAO();
                    Project project = projectDAO.find(columnDto.getProjectId());
                    protocol.setProject(project);
                }
                // Each protocol is persisted with its own update call, one after another.
                protocolDAO.update(protocol);
            }
        }
        //aufräumen
        DialogController.getInstance().closeDialog();
        if(processNotifier!=null) {
            processNotifier.onNotifyEventReceived(new ProcessEvent("update"));
        }
    }

    /**
     * Declining does nothing. An IOException from the alert or from starting the external client
     * is reported here and not rethrown.
     */
    private void askTransferProtocolsToMeter() {
        try {
            boolean transfer = DialogAlertUtil.showConfirmAlert("Protokolle übertragen", "Ausgewählte Protokolle ans Messgerät übertragen? \n" +
                    "ACHTUNG: Alle Daten im Messgerät werden gelöscht.");
            if (transfer) {
               startMeterTask();
            }
        } catch (IOException e) {
            DialogController.getInstance().handleException(e);
        }
    }

    /**
     * Table columns
     */
    @FXML
    private void initialize() {
        initTableProperties();
    }

    private void initTableProperties() {
        // The column shows ColumnDto.getDescriptionText for each row.
        descriptionColumn.setCellValueFactory(new PropertyValueFactory<ColumnDto,String>("descriptionText"));
        /**
         * Fixe Spaltenbreite
         */
        targetTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);

        /**
         * enable Button when projects are selected
         */
        targetTable.getSelectionModel().selectedItemProperty().
                addListener((observableValue, oldValue, newValue) ->
                        pbMove.setDisable(targetTable.getSelectionModel().getSelectedItem()==null)
                );
        // Lets a double-click with the primary button act like the Move button.
        targetTable.addEventHandler(MouseEvent.MOUSE_PRESSED, defaultActionEventHandler);
    }

    private void refreshTable() {
        targetTable.setItems(data);
    }

    private EventHandler<MouseEvent> defaultActionEventHandler = new EventHandler<MouseEvent>() {
        @Override
        public void handle(MouseEvent event) {
            // Reacts only when the primary button is down on the second press of a double-click
            // and a row is selected, so a double-click on empty space does nothing.
            if (event.isPrimaryButtonDown()) {
                if (event.getClickCount() == 2) {
                    if( targetTable.getSelectionModel().getSelectedItem() != null) {
                        onMoveClicked();
                    }
                }
            }
        }
    };

    /**
     * Move starts disabled. The selection listener set up in initTableProperties enables it once a
     * row is chosen.
     */
    @Override
    public void startApplication() {
        createTargets();
        refreshTable();
        pbMove.setDisable(true);
    }

    private void createTargets() {
        // Needs at least one selected protocol, because get(0) throws on an empty list. Only this
        // first protocol's project decides which entries appear.
        Protocol protocol = selectedProtocols.get(0);
        data.clear();
        boolean moveToGossen = true;
        // A single protocol that is not P003, or is P003 below version 2, removes the meter entry.
        // For example, P003 v2 together with P003 v1 gives false.
        for (Protocol checkProtocol : selectedProtocols) {
            if (!checkProtocol.getType().getProtocolKey().equals("P003")
                    || (checkProtocol.getType().getProtocolKey().equals("P003") && checkProtocol.getType().getVersion() < 2)) {
                moveToGossen = false;
            }
        }
        if (moveToGossen) {
            data.add(new ColumnDto("Messgerät GMC-I", 0));
        }
        // In the client version, the alert is shown and no project entries are added, so only the
        // meter entry can appear.
        if (WFEProperties.getInstance().isClientVersion()) {
            DialogAlertUtil.showConfirmAlert("Protokolle verschieben", "Verschieben in Client-Version nicht möglich");
            return;
        }
        // The "Protokolle" row, with a null id, is offered only when the first protocol belongs to
        // a project.
        if (protocol.getProject() != null) {
            data.add(new ColumnDto("Protokolle", null));
        }
        for (Project project : customer.getProjects()) {
            // Skips the first protocol's current project. With that protocol in project 7 and
            // customer projects 5 and 7, the rows are "Protokolle" and the row for project 5.
            if (protocol.getProject() != null && protocol.getProject().getId().equals(project.getId())) {
                continue;
            }
            data.add(new ColumnDto("Projekt: " + project.getDescription(), project.getId()));
        }
    }

    /**
     * If building the data fails, the method returns without closing the dialog. Otherwise it
     * closes the dialog right after starting the task, without waiting for the result.
     */
    private void startMeterTask() throws IOException {
        GossenMeterResultData gossenMeterResultData = new GossenMeterResultData();
            List<GossenCustomerDto> customerDtos = buildDataToSend();
        // Data that could not be built completely is not sent; the error has been shown.
        if (customerDtos == null) {
            return;
        }
        gossenMeterResultData.customers=customerDtos;
        MeterDataTask dataTask = new MeterDataTask(MeterDataTask.Direction.SEND);
        dataTask.setDataToSend(gossenMeterResultData);

        dataTask.setOnSucceeded(stateEvent -> {
            // The succeeded handler runs on the JavaFX thread once the task returns its
            // MeterDataTaskResult, and reports OK or failure from its status.
            if(dataTask.getValue().meterTaskStatus == MeterDataTaskResult.MeterTaskStatus.OK) {
                DialogAlertUtil.showAlert(Alert.AlertType.INFORMATION, Translator.getTranslation("meterConnectionSuccessfull.title"), Translator.getTranslation("meterConnectionSuccessfull.text"));
            } else {
                DialogAlertUtil.showAlert(Alert.AlertType.ERROR, Translator.getTranslation("meterConnectionFailed.title"), Translator.getTranslation("meterConnectionFailed.text"));
                DialogController.getInstance().closeDialog();
            }
        });

        // The client program at this fixed path is started before the task. If start() throws, the
        // task is never run and the exception goes up to askTransferProtocolsToMeter.
        ProcessBuilder gossenClient = new ProcessBuilder("C:\\Program Files\\E-Protokolle\\WFEGossenClient.exe");
        gossenClient.start();
        new Thread(dataTask).start();
        DialogController.getInstance().closeDialog();
    }


    /**
     * Builds one customer entry whose devices are the selected protocols that have JSON data;
     * protocols without JSON are skipped. On any exception the error is reported and null is
     * returned, so that nothing is sent.
     */
    private List<GossenCustomerDto> buildDataToSend() {
        // The list always holds exactly one customer entry. Its device list is empty when none of
        // the protocols has JSON data.
        List<GossenCustomerDto> customerDtos = new ArrayList<>();
        try {
            GossenCustomerDto customerDto = new GossenCustomerDto();
            customerDto.identification = customer.getCustomerNumber();
            customerDto.name = customer.getName1();
            customerDto.city = customer.getCity();
            customerDto.street = customer.getStreet();
            customerDto.zip = customer.getZipcode();
            customerDtos.add(customerDto);
            List<GossenDeviceDto> gossenDeviceDtos = new ArrayList<>();

            for (Protocol protocol : selectedProtocols) {
                ProtocolJsonData protocolData = new ProtocolJsonData(protocol);
                JSONObject json = null;
                if (protocolData.getJson().isPresent()) {
                    JSONParser parser = new JSONParser(-1);

                    // If the JSON text is not an object, the cast throws ClassCastException. The
                    // catch below then makes the whole method return null.
                    json = (JSONObject) parser.parse(protocolData.getJson().get());
                    GossenDeviceDto gossenDeviceDto = new GossenDeviceDto();
                    gossenDeviceDto.identification = protocol.getNumber();
                    gossenDeviceDto.name = json.getAsString("bezeichnung");
                    gossenDeviceDto.manufacturer = json.getAsString("hersteller");
                    gossenDeviceDto.serialno = json.getAsString("fabriknr");
                    gossenDeviceDto.typ = json.getAsString("typ");

                    // Boolean.TRUE.equals treats a missing key or a non-boolean value as false.
                    boolean p1 = Boolean.TRUE.equals(json.get("phasig1"));
                    boolean p2 = Boolean.TRUE.equals(json.get("phasig2"));
                    boolean p3 = Boolean.TRUE.equals(json.get("phasig3"));
                    boolean s0 = Boolean.TRUE.equals(json.get("schutzklasse0"));
                    boolean s1 = Boolean.TRUE.equals(json.get("schutzklasse1"));
                    boolean s2 = Boolean.TRUE.equals(json.get("schutzklasse2"));
                    boolean s3 = Boolean.TRUE.equals(json.get("schutzklasse3"));

                    // Stays empty unless "nennspannung" is present. Later keys that are missing
                    // are appended as the text "null".
                    gossenDeviceDto.department = "";
                    if (json.getAsString("nennspannung") != null) {
                        StringBuilder department = new StringBuilder(json.getAsString("nennspannung"));
                        department.append("#");
                        department.append(json.getAsString("nennstrom"));
                        department.append("#");
                        department.append(json.getAsString("nennleistung"));
                        department.append("#");
                        department.append(json.getAsString("frequenz"));
                        department.append("#");
                        // Phase markers are joined with no separator. Values "230", "16", "3680"
                        // and "50" with only phasig1 set give "230#16#3680#50#P1".
                        if (p1) {
                            department.append("P1");
                        }
                        if (p2) {
                            department.append("P2");
                        }
                        if (p3) {
                            department.append("P3");
                        }
                        gossenDeviceDto.department = department.toString();
                    }

                    // Checked in order: s0 gives "0", s1 with s2 gives "3", s1 alone gives "1", s2
                    // with s3 gives "4", s2 alone gives "2", and s3 alone gives "5". With s1 and
                    // s3 set and s2 not set, the result is "1", because s3 is never checked in the
                    // s1 branch. With no flags set, the field is not assigned.
                    if (s0) {
                        gossenDeviceDto.protectionClass = "0";
                    } else if (s1) {
                        if (s2) {
                            gossenDeviceDto.protectionClass = "3";
                        } else {
                            gossenDeviceDto.protectionClass = "1";
                        }
                    } else if (s2) {
                        if (s3) {
                            gossenDeviceDto.protectionClass = "4";
                        } else {
                            gossenDeviceDto.protectionClass = "2";
                        }
                    } else if (s3) {
                        gossenDeviceDto.protectionClass = "5";
                    }
                    gossenDeviceDtos.add(gossenDeviceDto);
                }
            }
            // customerDto is already in the list, so setting its devices here also fills the entry
            // that will be sent.
            customerDto.devices = gossenDeviceDtos;
        } catch (Exception e) {
            DialogController.getInstance().handleException(e);
            return null;
        }
        return customerDtos;
    }
}

/*
 * Shows one customer's name, address and project list in a table, with a protocol list part
 * embedded in partListParentNode. The buttons and double clicks on the table open the project edit
 * dialog for a new or selected project, move to a selected project's protocol list, or delete a
 * project after several checks. The controller passes itself as the process notifier to the edit
 * dialog, the protocol list and the embedded part, and an "update" event refreshes both the
 * project table and the part's table. startApplication has to run before any refresh of the part,
 * because it is what creates the part.
 */
package de.cynomex.wfe.desktop.ui.projekt;

import de.cynomex.wfe.desktop.dao.ProjectDAO;
import de.cynomex.wfe.desktop.dao.ProtocolDAO;
import de.cynomex.wfe.desktop.dao.SynchronisationDAO;
import de.cynomex.wfe.desktop.language.Translator;
import de.cynomex.wfe.desktop.model.Customer;
import de.cynomex.wfe.desktop.model.Project;
import de.cynomex.wfe.desktop.ui.WFEApplication;
import de.cynomex.wfe.desktop.ui.basis.BasisController;
import de.cynomex.wfe.desktop.ui.basis.DialogController;
import de.cynomex.wfe.desktop.ui.basis.ProcessEvent;
import de.cynomex.wfe.desktop.ui.protocol.ProtocolListController;
import de.cynomex.wfe.desktop.ui.protocol.ProtocolListPartController;
import de.cynomex.wfe.desktop.util.DialogAlertUtil;
import de.cynomex.wfe.desktop.util.WFEProperties;

import java.io.IOException;

import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;

public class ProjectProtocolListController extends BasisController {

    @FXML
    private Button pbBack;

    @FXML
    private Button pbEdit;

    @FXML
    private Button pbDelete;

    @FXML
    private Button pbProtocol;

    @FXML
    private Label lblName;

    @FXML
    private Label lblAdress;

    @FXML
    private Node partListParentNode;

    @FXML
    private TableView<Project> projectTable;

    @FXML
    private TableColumn<Project, String> descriptionColumn;

    @FXML
    private TableColumn<Project, Boolean> hasRetestProtocolColumn;

    private Customer customer;

    /**
     * The customer is set after load, so initialize cannot use it. The placeholder label appears
     * while the table has no rows. On an IOException this returns null.
     */
    public static WFEApplication newInstance(Customer customer) {
        WFEApplication application = null;
        try {
            FXMLLoader loader = new FXMLLoader(ProjectProtocolListController.class.getResource("ProjectProtocolList.fxml"),
                    Translator.getInstance().getResourceBundle());
            BorderPane projektProtokollList = (BorderPane) loader.load();
            ProjectProtocolListController controller = (ProjectProtocolListController) loader.getController();
            controller.customer = customer;
            controller.projectTable.setPlaceholder(new Label(Translator.getTranslation("emptyTable.text")));
            application = new WFEApplication("", projektProtokollList, controller);
        } catch (IOException e) {
            DialogController.getInstance().handleException(e);
        }
        return application;
    }

    /**
     * One backing list serves the table throughout; refreshTable clears and refills it instead of
     * replacing it.
     */
    private ObservableList<Project> data = FXCollections.observableArrayList();
    private WFEApplication applicationPartList;

    @FXML
    private void editProject() throws IOException {
        if (projectTable.getSelectionModel().getSelectedItem() != null) {
            openProjectEditApplication(customer, projectTable.getSelectionModel().getSelectedItem());
        }
    }

    @FXML
    private void deleteProject() throws IOException {
        // The checks run in order. Any protocol that references the project blocks the delete. In
        // the client version, a project already synchronized also blocks it. Only after both pass
        // is the user asked to confirm.
        Project selectedProject = projectTable.getSelectionModel().getSelectedItem();
        if (selectedProject != null) {
            if (hasReferencedEntities(selectedProject)) {
                DialogAlertUtil.showAlert(Alert.AlertType.WARNING, Translator.getTranslation("deleteProject.title"),
                        Translator.getTranslation("deleteProjectNotPossible.text"));
                return;
            }

            if (WFEProperties.getInstance().isClientVersion()) {
                boolean isSynced = isProjectSynchronized(selectedProject);
                if (isSynced) {
                    DialogAlertUtil.showAlert(Alert.AlertType.WARNING, Translator.getTranslation("deleteProject.title"),
                            Translator.getTranslation("deleteProjectNotPossibleSynced.text"));
                    return;
                }
            }

            if (askForDelete()) {
                ProjectDAO projectDAO = new ProjectDAO();
                projectDAO.delete(selectedProject);
                // The project is also removed from the customer's in-memory list, because
                // refreshTable reads its rows from that list and not from the database.
                customer.getProjects().remove(selectedProject);
                refreshTable();
            }
        }
    }

    private boolean isProjectSynchronized(Project selectedProject) {
        SynchronisationDAO synchronisationDAO = new SynchronisationDAO();
        // Looks up the synchronization state by entity class and the project's uid.
        return synchronisationDAO.isEntitySynchronized(Project.class, selectedProject.getUid());
    }

    @FXML
    private void goBack() {
        DialogController.getInstance().goBack();
    }

    private boolean hasReferencedEntities(Project project) {
        ProtocolDAO protocolDAO = new ProtocolDAO();
        // Protocols are counted by customer id and project id; a count of 1 or more blocks the
        // delete.
        int count = protocolDAO.countProtocolsForProject(customer.getId(), project.getId());
        return count > 0;
    }

    @FXML
    private void goProtocol() throws IOException {
        if (projectTable.getSelectionModel().getSelectedItem() != null) {
            openProtocolListApplication(customer, projectTable.getSelectionModel().getSelectedItem());
        }
    }

    @FXML
    private void initialize() {
        initColumnProperties();
        projectTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        // All three buttons start disabled and are switched only by the selection listener, so
        // they act only on a selected row.
        pbEdit.setDisable(true);
        pbProtocol.setDisable(true);
        pbDelete.setDisable(true);

        projectTable.getSelectionModel().selectedItemProperty().addListener(onItemSelectedListener);
        projectTable.addEventHandler(MouseEvent.MOUSE_PRESSED, defaultActionEventHandler);
    }

    /**
     * Reads the selection model instead of newValue. Any selected row enables edit, protocol and
     * delete; a cleared selection disables all three.
     */
    private ChangeListener<? super Project> onItemSelectedListener = (observableValue, oldValue, newValue) -> {
        if (projectTable.getSelectionModel().getSelectedItem() != null) {
            pbEdit.setDisable(false);
            pbProtocol.setDisable(false);
            pbDelete.setDisable(false);
        } else {
            pbEdit.setDisable(true);
            pbProtocol.setDisable(true);
            pbDelete.setDisable(true);
        }
    };

    private EventHandler<MouseEvent> defaultActionEventHandler = new EventHandler<MouseEvent>() {
        @Override
        public void handle(MouseEvent event) {
            // Handled on mouse press, so the click count reaches 2 on the second press of a double
            // click with the primary button. A row must already be selected.
            if (event.isPrimaryButtonDown() && event.getClickCount() == 2
                    && projectTable.getSelectionModel().getSelectedItem() != null) {
                openProtocolListApplication(customer, projectTable.getSelectionModel().getSelectedItem());
            }
        }
    };

    private boolean askForDelete() {
        return DialogAlertUtil.showConfirmAlert(Translator.getTranslation("askDeleteProjectDialog.title"),
                Translator.getTranslation("askDeleteProjectDialog.message"));
    }

    @FXML
    private void newProject() throws IOException {
        openProjectEditApplication(customer, null);
    }

    @Override
    public void onNotifyEventReceived(ProcessEvent eventObject) {
        // "update" comes, for example, from the edit dialog after a save. Both tables are rebuilt
        // because a project change can affect either list.
        if (eventObject.getEvent().equals("update")) {
            refreshTable();
            refreshProtocolTable();
        }
    }

    /**
     * Passing this as the notifier lets the dialog's "update" event come back to
     * onNotifyEventReceived. A null project puts the dialog into create mode.
     */
    private void openProjectEditApplication(Customer customer, Project project) {
        WFEApplication editApplication = ProjectEditController.newInstance(this, customer, project);
        DialogController.getInstance().openDialog(editApplication);
    }

    /**
     * Unlike the edit form, which opens as a dialog, the protocol list is shown through
     * goApplication.
     */
    private void openProtocolListApplication(Customer customer, Project project) {
        WFEApplication editApplication = ProtocolListController.newInstance(this, customer, project);
        DialogController.getInstance().goApplication(editApplication);
    }

    /**
     * Asks the embedded part to reload its table, passing true. applicationPartList must exist and
     * hold a ProtocolListPartController, which startApplication ensures.
     */
    private void refreshProtocolTable() {
        ((ProtocolListPartController) applicationPartList.getController()).refreshTable(true);
    }

    /**
     * Rows come from the customer's in-memory project list, so additions in the edit dialog and
     * removals in deleteProject show up here only because both change that list.
     */
    private void refreshTable() {
        data.clear();
        data.addAll(customer.getProjects());
        projectTable.setItems(data);
    }

    private void showKundenInfo() {
        lblName.setText(customer.getDisplayName());
        lblAdress.setText(customer.getDisplayAdress());
    }

    private void initColumnProperties() {
        // Each cell gets its own ImageView, and the icon image is created once per cell. A true
        // value shows the info icon; false shows nothing, and empty rows get no graphic.
        hasRetestProtocolColumn.setCellFactory(tc -> {
            Image activeImage = new Image("images/info.png");

            TableCell<Project, Boolean> cell = new TableCell<Project, Boolean>() {
                private ImageView imageView = new ImageView();

                @Override
                protected void updateItem(Boolean hasRetestProtocol, boolean empty) {
                    super.updateItem(hasRetestProtocol, empty);
                    if (empty)
                        setGraphic(null);
                    else {
                        if (hasRetestProtocol) {
                            imageView.setImage(activeImage);
                        } else {
                            // cells are reused, so clear an icon left from a previous row
                            imageView.setImage(null);
                        }
                        setGraphic(imageView);
                    }
                }
            };
            return cell;
        });

        // PropertyValueFactory looks up Project's values by the names "hasRetestProtocol" and
        // "description".
        hasRetestProtocolColumn.setCellValueFactory(new PropertyValueFactory<Project, Boolean>("hasRetestProtocol"));
        descriptionColumn.setCellValueFactory(new PropertyValueFactory<Project, String>("description"));
    }

    @Override
    public void startApplication() {
        // The part is created with a null project and this controller as notifier. Its view goes
        // into the centre of partListParentNode, which has to be a BorderPane for the cast. This
        // must come before refreshProtocolTable, which uses the part's controller.
        applicationPartList = ProtocolListPartController.newInstance(this, customer, null);
        ((BorderPane) partListParentNode).setCenter(applicationPartList.getView());

        showKundenInfo();
        refreshTable();
        refreshProtocolTable();
    }

}

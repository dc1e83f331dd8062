/*
 * A form for creating a new project or editing an existing project's description for a given
 * customer. newInstance loads the view and hands it the customer, project and process notifier,
 * and startApplication then fills the field, creating an empty project in create mode when none
 * was given. save checks that the description is not empty, copies it back, stores the whole
 * customer, sends an "update" event to the notifier and closes the dialog. cancel closes the
 * dialog without storing anything.
 */
package de.cynomex.wfe.desktop.ui.projekt;

import de.cynomex.foundation.object.GUID;
import de.cynomex.foundation.string.StringUtils;
import de.cynomex.wfe.desktop.dao.CustomerDAO;
import de.cynomex.wfe.desktop.language.Translator;
import de.cynomex.wfe.desktop.model.Customer;
import de.cynomex.wfe.desktop.model.Project;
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

public class ProjectEditController extends BasisController {

    @FXML
    private Button pbSave;

    @FXML
    private Button pbCancel;

    @FXML
    private TextField dfDescription;

    private boolean isCreate;
    private Customer customer;
    private Project project;

    /**
     * Returns null when the FXML cannot be loaded, after the exception has gone to the dialog
     * controller. The fields are set only after load, so initialize runs before customer and
     * project are known, and they are first used in startApplication.
     */
    public static WFEApplication newInstance(ApplicationController processNotifier, Customer customer, Project project) {
        WFEApplication application = null;
        try {
            FXMLLoader loader = new FXMLLoader(ProjectEditController.class.getResource("ProjectEdit.fxml"),
                    Translator.getInstance().getResourceBundle());
            BorderPane projectEdit = (BorderPane) loader.load();
            ProjectEditController controller = (ProjectEditController) loader.getController();
            controller.customer = customer;
            controller.project = project;
            controller.setProcessNotifier(processNotifier);
            application = new WFEApplication("", projectEdit, controller);
        } catch (IOException e) {
            DialogController.getInstance().handleException(e);
        }
        return application;
    }

    private void beanToPage() {
        dfDescription.setText(project.getDescription());
    }

    @FXML
    private void cancel() {
        DialogController.getInstance().closeDialog();
    }

    /**
     * An empty or null text adds the "error" style class, but only once. A valid text removes
     * every copy of it through removeAll. A false result makes save return before anything is
     * written.
     */
    private boolean checkInput() {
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

    public Customer getCustomer() {
        return customer;
    }

    @FXML
    private void initialize() {
    }

    private void pageToBean() {
        project.setDescription(dfDescription.getText());
    }

    @FXML
    private void save() {
        if (!checkInput()) {
            return;
        }

        // The field must be copied into the project before updateProject, so that the stored
        // customer carries the new description.
        pageToBean();
        updateProject();

        // The notifier is optional; when it is absent the dialog still closes after saving.
        if (getProcessNotifier() != null) {
            getProcessNotifier().onNotifyEventReceived(new ProcessEvent("update"));
        }

        DialogController.getInstance().closeDialog();
    }

    @Override
    public void startApplication() {
        // A null project means create mode. isCreate stays false for an existing project, so
        // updateProject does not add it to the customer a second time.
        if (project == null) {
            project = new Project();
            isCreate = true;
        }

        beanToPage();
        dfDescription.requestFocus();
    }

    /**
     * Saving goes through the customer, not the project. A new project first gets a time-based
     * UUID as its uid, a link back to the customer and a place in the customer's project list, and
     * then the whole customer is updated. For an edit, only the customer update runs.
     */
    private void updateProject() {
        CustomerDAO dao = new CustomerDAO();

        if (isCreate) {
            project.setUid(GUID.timeBasedUUID().toRFCString());
            project.setCustomer(customer);
            customer.getProjects().add(project);
        }
        dao.update(customer);
    }
}

/*
 * Shows the protocol list for one customer's project and embeds a separate part controller that
 * holds the actual table. The static factory loads the layout, hands the customer, project and
 * parent notifier to the controller, and wraps them as an application. When that application is
 * started, it places the part's view in the centre, fills the customer labels and loads the table.
 * "update" events refresh the table and are passed up to the parent notifier, so changes from the
 * protocol selection screen reach both levels.
 */
package de.cynomex.wfe.desktop.ui.protocol;

import de.cynomex.wfe.desktop.language.Translator;
import de.cynomex.wfe.desktop.model.Customer;
import de.cynomex.wfe.desktop.model.Project;
import de.cynomex.wfe.desktop.ui.WFEApplication;
import de.cynomex.wfe.desktop.ui.basis.ApplicationController;
import de.cynomex.wfe.desktop.ui.basis.BasisController;
import de.cynomex.wfe.desktop.ui.basis.DialogController;
import de.cynomex.wfe.desktop.ui.basis.ProcessEvent;

import java.io.IOException;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;

public class ProtocolListController extends BasisController {
	@FXML
	private Button pbBack;
	@FXML
	private Node partListParentNode;
	@FXML
	private TextField dfSearchField;
	@FXML
	private Label lblName;
	@FXML
	private Label lblAdress;
	@FXML
	private Label lblProject;

	private Customer customer;
	private Project project;
	private WFEApplication application;
	private ApplicationController processNotifier;

	/**
	 * On an IOException the error goes to the dialog controller and null is returned, so callers
	 * get no application.
	 */
	public static WFEApplication newInstance(ApplicationController processNotifier, Customer customer, Project project) {
		WFEApplication application = null;
		try {
			FXMLLoader loader = new FXMLLoader(ProtocolListController.class.getResource("ProtocolList.fxml"),
					Translator.getInstance().getResourceBundle());
			BorderPane protocolList = loader.load();
			ProtocolListController controller = loader.getController();
			controller.customer = customer;
			controller.project = project;
			controller.processNotifier = processNotifier;

			application = new WFEApplication("", protocolList, controller);
		} catch (IOException e) {
			DialogController.getInstance().handleException(e);
		}
		return application;
	}

	@FXML
	private void goBack() {
		DialogController.getInstance().goBack();
	}

	@FXML
	private void initialize() {
	}

	@FXML
	private void newProtocol() throws IOException {
		openProtocolSelectionApplication(customer, project);
	}

	@Override
	public void onNotifyEventReceived(ProcessEvent eventObject) {
		// Any other event name is ignored and is not forwarded.
		if (eventObject.getEvent().equals("update")) {
			refreshTable();
			if (processNotifier != null) {
				processNotifier.onNotifyEventReceived(new ProcessEvent("update"));
			}
		}
	}

	private void openProtocolSelectionApplication(Customer customer, Project project) throws IOException {
		// Passing this as notifier lets the selection screen send "update" back to
		// onNotifyEventReceived.
		WFEApplication editApplication = ProtocolSelectionListController.newInstance(this, customer, project);
		DialogController.getInstance().goApplication(editApplication);
	}

	/**
	 * Needs startApplication to have run first, since application stays null until then.
	 */
	private void refreshTable() {
		((ProtocolListPartController) this.application.getController()).refreshTable(false);
	}

	private void showKundenInfo() {
		this.lblName.setText(customer.getDisplayName());
		this.lblAdress.setText(customer.getDisplayAdress());
		this.lblProject.setText(this.project.getDescription());
	}

	@Override
	public void startApplication() {
		this.application = ProtocolListPartController.newInstance(this, this.customer, this.project);
		((BorderPane) this.partListParentNode).setCenter(this.application.getView());
		showKundenInfo();
		refreshTable();
	}
}

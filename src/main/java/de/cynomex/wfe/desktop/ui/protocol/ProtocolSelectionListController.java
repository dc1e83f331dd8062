/*
 * Lists the protocol types read from ProtocolTypeDAO in a table and, when the select button is
 * pressed or a row is double-clicked with the primary button, opens ProtocolEditController for a
 * new Protocol of the chosen type for the given customer and project. newInstance loads the FXML,
 * hands the customer, project and ApplicationController to the controller and wraps them in a
 * WFEApplication. initialize wires the table and keeps the select button disabled until a row is
 * selected. startApplication then fills the table.
 */
package de.cynomex.wfe.desktop.ui.protocol;

import de.cynomex.wfe.desktop.dao.ProtocolTypeDAO;
import de.cynomex.wfe.desktop.language.Translator;
import de.cynomex.wfe.desktop.model.Customer;
import de.cynomex.wfe.desktop.model.Project;
import de.cynomex.wfe.desktop.model.Protocol;
import de.cynomex.wfe.desktop.model.ProtocolType;
import de.cynomex.wfe.desktop.ui.WFEApplication;
import de.cynomex.wfe.desktop.ui.basis.ApplicationController;
import de.cynomex.wfe.desktop.ui.basis.BasisController;
import de.cynomex.wfe.desktop.ui.basis.DialogController;

import java.io.IOException;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProtocolSelectionListController extends BasisController {

	/**
	 * Returns null when the FXML cannot be loaded, because the IOException is passed to
	 * DialogController instead of being thrown, so callers must check the result. The three fields
	 * are set only after load() returns, so initialize() cannot use them yet.
	 */
	public static WFEApplication newInstance(ApplicationController processNotifier, Customer customer, Project project) {

		WFEApplication application = null;
		try {
			FXMLLoader loader = new FXMLLoader(ProtocolSelectionListController.class.getResource("ProtocolSelectionList.fxml"),
					Translator.getInstance().getResourceBundle());
			BorderPane selectionList = (BorderPane) loader.load();
			ProtocolSelectionListController controller = loader.getController();

			controller.customer = customer;
			controller.project = project;
			controller.processNotifier = processNotifier;

			application = new WFEApplication("", selectionList, controller);
		} catch (IOException e) {

			DialogController.getInstance().handleException(e);
		}
		return application;
	}

	private static final Logger logger = LoggerFactory.getLogger(ProtocolSelectionListController.class);
	
	@FXML
	private Button pbBack;

	@FXML
	private Button pbSelect;
	
	private ApplicationController processNotifier;

	@FXML
	private TableView<ProtocolType> protocolTable;

	@FXML
	private TableColumn<ProtocolType, String> descriptionColumn;

	private Customer customer;
	private Project project;

	/**
	 * Backing list bound to the table. It is cleared and refilled on each startApplication, so
	 * starting the dialog again does not add the types a second time.
	 */
	private ObservableList<ProtocolType> data = FXCollections.observableArrayList();

	@FXML
	private void goBack() {
		DialogController.getInstance().goBack();
	}

	@FXML
	private void initialize() {
		initTableProperties();
		pbSelect.setDisable(true);
	}

	private void initTableProperties() {
		descriptionColumn.setCellValueFactory(new PropertyValueFactory<ProtocolType, String>("description"));
		protocolTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
		// Keeps the select button enabled exactly while a row is selected. The listener reads the
		// current selection, which at this point is the same item as newValue.
		protocolTable.getSelectionModel().selectedItemProperty().addListener((observableValue, oldValue, newValue) -> {
			
			if (protocolTable.getSelectionModel().getSelectedItem() != null) {
				pbSelect.setDisable(false);
			} else {
				pbSelect.setDisable(true);
			}
		});
		// The handler field is set by its field initializer when the object is built, before
		// FXMLLoader calls initialize(), so it is not null here.
		protocolTable.addEventHandler(MouseEvent.MOUSE_PRESSED, defaultActionEventHandler);
	}

	/**
	 * Builds the editor application first, then leaves this list through goBack and opens the
	 * editor as the next dialog.
	 */
	private void openEditApplication(Customer customer, Project project, Protocol protocol) throws IOException {

		WFEApplication editApplication = ProtocolEditController.newInstance(processNotifier,customer, project, protocol,false);
		DialogController.getInstance().goBack();
		DialogController.getInstance().openDialog(editApplication);
	}

	@FXML
	private void selectProtocol() throws IOException {
		// Does nothing when no row is selected, for example after a double-click on an empty part
		// of the table.
		if (protocolTable.getSelectionModel().getSelectedItem() != null) {
			// The new Protocol carries only the selected type; the customer and project are passed
			// to the editor separately.
			Protocol protocol = new Protocol();
			protocol.setType(protocolTable.getSelectionModel().getSelectedItem());
			openEditApplication(customer, project, protocol);
		}
	}

	@Override
	public void startApplication() {
		data.clear();
		ProtocolTypeDAO dao = new ProtocolTypeDAO();
		List<ProtocolType> protocolTypes = dao.readProtocolTypes();
		data.addAll(protocolTypes);
		protocolTable.setItems(data);
	}

	private EventHandler<MouseEvent> defaultActionEventHandler = new EventHandler<MouseEvent>() {
		@Override
		public void handle(final MouseEvent event) {

			try {
				// Reacts only to a press with the primary button held and a click count of 2, so a
				// single click just selects the row.
				if ((event.isPrimaryButtonDown() && (event.getClickCount() == 2))) {
					selectProtocol();
				}
			} catch (IOException e) {
				// handle() cannot throw checked exceptions, so a failure to open the editor is
				// reported through DialogController.
				DialogController.getInstance().handleException(e);
			}
		}
	};

}

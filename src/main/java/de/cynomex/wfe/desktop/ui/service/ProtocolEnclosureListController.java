/*
 * Lists the protocol types read from ProtocolTypeDAO and opens the PDF enclosure of the selected
 * type with the system's default application, triggered by the select button or a primary-button
 * double-click. The enclosure is looked up in StorageUtil's help directory under the protocol key
 * followed by "_Anlage.pdf", and nothing happens when that file is absent. initialize wires the
 * table and keeps the select button disabled until a row is selected, and startApplication fills
 * the table.
 */
package de.cynomex.wfe.desktop.ui.service;

import de.cynomex.wfe.desktop.dao.ProtocolTypeDAO;
import de.cynomex.wfe.desktop.language.Translator;
import de.cynomex.wfe.desktop.model.ProtocolType;
import de.cynomex.wfe.desktop.ui.WFEApplication;
import de.cynomex.wfe.desktop.ui.basis.BasisController;
import de.cynomex.wfe.desktop.ui.basis.DialogController;
import de.cynomex.wfe.desktop.util.StorageUtil;

import java.awt.Desktop;
import java.io.File;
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

public class ProtocolEnclosureListController extends BasisController {

	private static final Logger logger = LoggerFactory.getLogger(ProtocolEnclosureListController.class);

	@FXML
	private Button pbBack;

	@FXML
	private Button pbSelect;

	@FXML
	private TableView<ProtocolType> protocolTable;

	@FXML
	private TableColumn<ProtocolType, String> descriptionColumn;

	/**
	 * Returns null when the FXML cannot be loaded, after the exception has been reported.
	 */
	public static WFEApplication newInstance() {

		WFEApplication application = null;
		try {
			FXMLLoader loader = new FXMLLoader(ProtocolEnclosureListController.class.getResource("ProtocolEnclosureList.fxml"),
					Translator.getInstance().getResourceBundle());
			BorderPane enclosureList = (BorderPane) loader.load();
			ProtocolEnclosureListController controller = loader.getController();
			application = new WFEApplication("", enclosureList, controller);
		} catch (IOException e) {
			DialogController.getInstance().handleException(e);
		}
		return application;
	}

	/**
	 * Cleared and refilled on each startApplication, so the types appear only once.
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
		// Enables the select button only while a row is selected.
		protocolTable.getSelectionModel().selectedItemProperty().addListener((observableValue, oldValue, newValue) -> {
			
			if (protocolTable.getSelectionModel().getSelectedItem() != null) {
				pbSelect.setDisable(false);
			} else {
				pbSelect.setDisable(true);
			}
		});
		// The handler field is initialized at construction, before FXMLLoader calls initialize(),
		// so it is not null here.
		protocolTable.addEventHandler(MouseEvent.MOUSE_PRESSED, defaultActionEventHandler);
	}

	@FXML
	private void selectProtocol() throws IOException {

		ProtocolType selectedItem = protocolTable.getSelectionModel().getSelectedItem();
		if (selectedItem != null) {
			String helpDirectory = StorageUtil.getHelpDirectory();
			// For a type whose protocol key is X, this gives X_Anlage.pdf in the help directory.
			String filename = selectedItem.getProtocolKey() + "_Anlage" + ".pdf";
			File enclosureFile = new File(helpDirectory + File.separator + filename);

			if(enclosureFile != null && enclosureFile.exists()) {
				// Desktop.open throws IOException when the file cannot be opened, for example when
				// no application is associated with it, and the double-click handler reports that
				// exception.
				Desktop.getDesktop().open(enclosureFile);
			
			}
			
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
				// Reacts only to a primary-button press with a click count of 2, so a single click
				// just selects the row.
				if ((event.isPrimaryButtonDown() && (event.getClickCount() == 2))) {
					selectProtocol();
				}
			} catch (IOException e) {
				// handle() cannot throw checked exceptions, so errors from opening the PDF are
				// reported through DialogController.
				DialogController.getInstance().handleException(e);
			}
		}
	};
}

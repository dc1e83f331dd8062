/*
 * Shows the customers in a table with live search, and offers create, edit, delete, project
 * navigation and synchronisation. `initialize` creates the DAO, configures the columns, loads the
 * first result through `searchCustomers("")` and wires the listeners. `searchCustomers` fills
 * `customers`, sets the retest flags and sorts by customer number. `refreshTable` then copies that
 * list into `data`, which the table shows. Row selection drives the button state and overwrites
 * every row's sync marker, while the checkbox column and the select-all box set markers directly.
 * `collectSelectedCustomers` reads those markers to queue sync requests. The edit dialog calls
 * back with "update", which reruns the search.
 */
package de.cynomex.wfe.desktop.ui.customer;

import de.cynomex.wfe.desktop.dao.CustomerDAO;
import de.cynomex.wfe.desktop.dao.ProjectDAO;
import de.cynomex.wfe.desktop.dao.ProtocolDAO;
import de.cynomex.wfe.desktop.dao.SynchronisationDAO;
import de.cynomex.wfe.desktop.language.Translator;
import de.cynomex.wfe.desktop.model.Customer;
import de.cynomex.wfe.desktop.model.RetestProtocolListSingelton;
import de.cynomex.wfe.desktop.naturalorder.NaturalOrderComparator;
import de.cynomex.wfe.desktop.ui.WFEApplication;
import de.cynomex.wfe.desktop.ui.basis.BasisController;
import de.cynomex.wfe.desktop.ui.basis.DialogController;
import de.cynomex.wfe.desktop.ui.basis.ProcessEvent;
import de.cynomex.wfe.desktop.ui.projekt.ProjectProtocolListController;
import de.cynomex.wfe.desktop.ui.service.SynchronisationDialogController;
import de.cynomex.wfe.desktop.util.DialogAlertUtil;
import de.cynomex.wfe.desktop.util.WFEProperties;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.CheckBoxTableCell;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;

public class CustomerListController extends BasisController {

    /**
     * Liefert eine Instanz des Auswahl Kunden Controllers.
     * 
     * @return WFEApplication
     */
    public static WFEApplication newInstance()
    {
	WFEApplication application = null;
	
	try {

	    FXMLLoader loader = new FXMLLoader(CustomerListController.class.getResource("CustomerList.fxml"), Translator.getInstance().getResourceBundle());
	    BorderPane customerList = (BorderPane) loader.load();
	    CustomerListController controller = (CustomerListController) loader.getController();
	    
	    // The placeholder label is shown while the table has no rows.
	    controller.customerTable.setPlaceholder(new Label(Translator.getTranslation("emptyTable.text")));

	    application = new WFEApplication("", customerList, controller);
	} catch (IOException e) {
	    DialogController.getInstance().handleException(e);
	}

	return application;
    }

    @FXML
    private Button pbHome;

    @FXML
    private Button pbEdit;

    @FXML
    private Button pbDelete;

    @FXML
    private Button pbProjekt;

    @FXML
    private Button pbSynchronisation;

    @FXML
    private TextField dfSearchField;

    @FXML
    private TableView<Customer> customerTable;

    @FXML
    private TableColumn<Customer, Boolean> checkboxColumn;

    @FXML
    private TableColumn<Customer, String> nameColumn;

    @FXML
    private TableColumn<Customer, String> numberColumn;
    @FXML
    private TableColumn<Customer, String> contactColumn;

    @FXML
    private TableColumn<Customer, String> streetColumn;

    @FXML
    private TableColumn<Customer, String> zipcodeColumn;

    @FXML
    private TableColumn<Customer, String> cityColumn;

    @FXML
    private TableColumn<Customer, Boolean> hasRetestProtocolColumn;

    
    /**
     * Liste der Customer der Datenbank.
     */
    private ObservableList<Customer> data = FXCollections.observableArrayList();

    // DAOs
    private CustomerDAO customerDAO;

    /**
     * Last search result in sorted order; source for `refreshTable`, `selectAllBoxes` and
     * in-memory removal after a delete.
     */
    private List<Customer> customers;

    /**
     * Rebuilt on each call of `collectSelectedCustomers` and read by `goSynchronisation`.
     */
    private List<Customer> selectedCustomers;

    private boolean askForDelete(String message)
    {
	return DialogAlertUtil.showConfirmAlert(Translator.getTranslation("askDeleteCustomerDialog.title"), message);
    }
    
    /**
     * Ticked rows win. Only when none is ticked is the table's selected item used. Example: A and
     * C ticked gives [A, C]; nothing ticked with B selected gives [B]; neither gives an empty
     * list.
     */
    private void collectSelectedCustomers() {
	ObservableList<Customer> items = customerTable.getItems();

	selectedCustomers = new ArrayList<>();
	for (Customer entry : items) {
	    if (entry.getSyncMarkerProperty()) {
		selectedCustomers.add(entry);
	    }
	}
	if (selectedCustomers.isEmpty() && (customerTable.getSelectionModel().getSelectedItem() != null))
	{
	    selectedCustomers.add(customerTable.getSelectionModel().getSelectedItem());
	}
    }
    

    @FXML
    private void deleteCustomer()
    {
	Customer selectedCustomer = customerTable.getSelectionModel().getSelectedItem();
	if (selectedCustomer != null){
	    boolean isSynced = isCustomerSynchronized(selectedCustomer);
	    boolean isClientversion = WFEProperties.getInstance().isClientVersion();
	    // Customers with protocols or projects cannot be deleted, except in the client version
	    // when the customer is already synchronised. Cases: server with references is blocked;
	    // client, not synced, with references is blocked; client and synced is allowed; no
	    // references is allowed everywhere.
	    if (hasReferencedEntities(selectedCustomer) && (!isClientversion || (isClientversion && !isSynced)))
	    {
		DialogAlertUtil.showAlert(Alert.AlertType.WARNING, Translator.getTranslation("deleteCustomer.title"), Translator.getTranslation("deleteCustomerNotPossible.text"));
	    }
	    else
	    {
		String questionMessage = Translator.getTranslation("askDeleteCustomerDialog.message");
		// Synced customers in the client version get a different confirmation text, since the
		// whole tree will go.
		if(isClientversion && isSynced)
		    questionMessage = Translator.getTranslation("deleteCustomerSynced.text");

		// Abfrage ob der Kunde geloescht werden soll.
		if (askForDelete(questionMessage)){
		    // The client version removes projects, protocols and their sync data through the
		    // command; otherwise only the customer row is deleted.
		    if(isClientversion){
			DeleteCompleteCustomerCommand deleteCommand = DeleteCompleteCustomerCommand.forCustomer(selectedCustomer);
			deleteCommand.execute();
		    }else
			customerDAO.delete(selectedCustomer);
		    // The row is dropped from the cached list and the table rebuilt without a new query;
		    // `refreshTable` also clears the selection.
		    customers.remove(selectedCustomer);
		    refreshTable();
		}
	    }
	}
    }

    /**
     * Opens the projects of the selected customer on double click.
     */
    private EventHandler<MouseEvent> defaultActionEventHandler = new EventHandler<MouseEvent>() {
	@Override
	public void handle(MouseEvent event) {

	    // The handler is registered for `MOUSE_PRESSED`, so a double press with the primary button
	    // opens the projects of the selected row.
	    if (event.isPrimaryButtonDown()) {

		if (event.getClickCount() == 2) {
		    if (customerTable.getSelectionModel().getSelectedItem() != null)
			openProjektApplication(customerTable.getSelectionModel().getSelectedItem());
		}
	    }
	}
    };

    @FXML
    private void editCustomer()
    {
	if (customerTable.getSelectionModel().getSelectedItem() != null)
	    openEditApplication(customerTable.getSelectionModel().getSelectedItem());
    }

    @FXML
    private void goHome()
    {
	DialogController.getInstance().goBack();
    }

    @FXML
    private void goProjekte()
    {
	if (customerTable.getSelectionModel().getSelectedItem() != null)
	    openProjektApplication(customerTable.getSelectionModel().getSelectedItem());
    }
    
    @FXML
    private void goSynchronisation(){

	// Nothing is queued when neither a ticked nor a selected customer exists.
	collectSelectedCustomers();
	if(selectedCustomers.isEmpty())
	    return;
	
	SynchronisationDAO syncDAO = new SynchronisationDAO();
	// Earlier waiting requests are removed first, so only the current choice is queued.
	syncDAO.deleteWaitingSyncRequests();
	for(Customer customer: selectedCustomers){
	    syncDAO.addWaitingSyncRequestForCustomer(customer);
	}

	// This view is left before the synchronisation dialog opens.
	DialogController.getInstance().goBack();
	WFEApplication editApplication = SynchronisationDialogController.newInstance();
	DialogController.getInstance().openDialog(editApplication);
    }

    /**
     * Counts protocols first and asks for the customer's projects only when that count is 0; any
     * positive count means the customer is referenced.
     */
    private boolean hasReferencedEntities(Customer customer)
    {    	
	ProtocolDAO protocolDAO = new ProtocolDAO();
	int count = protocolDAO.countProtocolsForProject(customer.getId(), null);
	
	if(count == 0){
	    ProjectDAO projectDAO = new ProjectDAO();
	    count = projectDAO.countProjectsForCustomer(customer.getId());
	}
	
	return count > 0;
    }


    /**
     * Initialize the table.
     */
    private void initColumnProperties() {
	// The checkbox column reads the `syncMarker` property, and `CheckBoxTableCell` renders it as a
	// checkbox in every row.
	checkboxColumn.setCellValueFactory(new PropertyValueFactory<>("syncMarker"));
	checkboxColumn.setCellFactory(CheckBoxTableCell.forTableColumn(checkboxColumn));
	// Each created cell loads its own copy of the info image and shows it only when the value is
	// true.
	hasRetestProtocolColumn.setCellFactory(tc -> {
		    Image activeImage = new Image( "images/info.png");
		    TableCell<Customer, Boolean> cell = new TableCell<Customer, Boolean>(){
			private ImageView imageView = new ImageView();
				    
			@Override
			protected void updateItem(Boolean hasRetestProtocol, boolean empty)
			{
			    super.updateItem(hasRetestProtocol, empty);
			    
			    // Cells are reused while scrolling, so empty and false rows must clear the graphic
			    // left by a previous row.
			    if (empty)
				setGraphic(null);
			    else
			    {
				if(hasRetestProtocol){
				    imageView.setImage(activeImage);
				    setGraphic(imageView);
				}
				else
				    setGraphic(null);
			    }
			}
		    };
		    
		    return cell;
		});
		hasRetestProtocolColumn.setCellValueFactory(new PropertyValueFactory<>("hasRetestProtocol"));
	nameColumn.setCellValueFactory(new PropertyValueFactory<>("displayName"));
	numberColumn.setCellValueFactory(new PropertyValueFactory<>("customerNumber"));
	contactColumn.setCellValueFactory(new PropertyValueFactory<>("contactPerson"));
	streetColumn.setCellValueFactory(new PropertyValueFactory<>("street"));
	cityColumn.setCellValueFactory(new PropertyValueFactory<>("city"));
	zipcodeColumn.setCellValueFactory(new PropertyValueFactory<>("zipcode"));
	
	// Header checkbox that ticks or unticks every row through `selectAllBoxes`.
	CheckBox selectAll = new CheckBox();
	checkboxColumn.setGraphic(selectAll);
	selectAll.setOnAction(e -> selectAllBoxes(e));
    }
    
    /**
     * Updates the buttons, then sets every row's sync marker to match the current selection. The
     * marker update is deferred with `runLater` so it runs after the selection change has been
     * processed. Example: with A and C ticked, clicking B leaves only B marked.
     */
    private ChangeListener<? super Customer> onItemSelectedListener = (ObservableValue<? extends Customer> observableValue, Customer oldValue, Customer newValue) -> {
	setButtonEnabled();
	Platform.runLater(() -> {
	    customerTable.getItems().forEach(customer -> {
		if (customerTable.getSelectionModel().getSelectedItems().contains(customer)) {
		    customer.setSyncMarker(true);
		} else {
		    customer.setSyncMarker(false);
		}
	    });
	});
    };

    @FXML
    private void initialize() {

	// The DAO must exist before `searchCustomers` runs below.
	customerDAO = new CustomerDAO();

	initColumnProperties();


	searchCustomers("");

	customerTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
	
	// Nothing is selected at start, so the single-row actions begin disabled; the sync button is
	// hidden entirely in the client version.
	pbEdit.setDisable(true);
	pbProjekt.setDisable(true);
	pbDelete.setDisable(true);
	pbSynchronisation.setDisable(false);
	if (WFEProperties.getInstance().isClientVersion())
	    pbSynchronisation.setVisible(false);
	
	dfSearchField.textProperty().addListener(onSearchTextChangeListener);
	
	// Multiple selection lets several customers be marked for synchronisation at once.
	customerTable.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
	customerTable.getSelectionModel().selectedItemProperty().addListener(onItemSelectedListener);
	customerTable.addEventHandler(MouseEvent.MOUSE_PRESSED, defaultActionEventHandler);

    }
    
    private boolean isCustomerSynchronized(Customer selectedCustomer) {
    	SynchronisationDAO synchronisationDAO = new SynchronisationDAO();
    	// Synchronised state is looked up by entity class and the customer's uid.
    	return synchronisationDAO.isEntitySynchronized(Customer.class, selectedCustomer.getUid());
    }

    @FXML
    private void newCustomer()
    {
	// A null customer puts the edit dialog into create mode.
	openEditApplication(null);
    }

    @Override
    public void onNotifyEventReceived(ProcessEvent eventObject) {
	// Only "update" is handled. Searching again with the current text keeps the filter and places
	// a new or renamed customer in sort order.
	if (eventObject.getEvent().equals("update"))
	    searchCustomers(dfSearchField.getText());
    }

    /**
     * Open the edit application.
     */
    private void openEditApplication(Customer customer)
    {
	// The list passes itself as notifier so the dialog can report a save back through
	// `onNotifyEventReceived`.
	WFEApplication editApplication = CustomerEditController.newInstance(this, customer);
	DialogController.getInstance().openDialog(editApplication);
    }

    /**
     * Open the project application.
     * 
     * @param customer
     */
    private void openProjektApplication(Customer customer)
    {
	WFEApplication editApplication = ProjectProtocolListController.newInstance(customer);
	// Unlike editing, which opens a dialog, the project list is opened through `goApplication`.
	DialogController.getInstance().goApplication(editApplication);
    }

    private void refreshTable() {
	// The same `data` list is cleared and refilled rather than replaced.
	data.clear();
	data.addAll(customers);
	// Clearing the selection fires the selection listener, which disables the single-row buttons.
	customerTable.getSelectionModel().clearSelection();
	customerTable.setItems(data);
    }

    private void searchCustomers(String searchKey)
    {
	// The previous result is replaced on every search, and each loaded customer starts unticked.
	customers = customerDAO.searchCustomersWithMatchcode(searchKey);
	customers.forEach(customer -> {	
	    customer.setSyncMarker(false);
	    // A customer is flagged when any retest entry carries its id. Then each of its projects is
	    // flagged when an entry's non-null project id matches. Flags are only set to true here.
	    if(RetestProtocolListSingelton.getInstance().getProtocolsForRetest().stream().anyMatch(retestEntry -> (retestEntry.customerid.compareTo(customer.getId()) == 0))){
		customer.setHasRetestProtocol(true);
		customer.getProjects().forEach(project -> {
		    if(RetestProtocolListSingelton.getInstance().getProtocolsForRetest().stream().anyMatch(retestProject -> (retestProject.projectid != null && (retestProject.projectid.compareTo(project.getId()) == 0))))
			    project.setHasRetestProtocol(true);
		});
	    }
	});
	
	// natuerliche Sortierung der Kundennummer
	NaturalOrderComparator comparator = new NaturalOrderComparator();
	customers.sort((customer1, customer2) -> comparator.compare(customer1.getCustomerNumber(), customer2.getCustomerNumber()));
	
	refreshTable();
    }

    /**
     * Applies to the whole current search result, not only visible or selected rows. The
     * selection stays, so the selection listener does not set the markers back.
     */
    public void selectAllBoxes(ActionEvent e) {
	// The header checkbox is the event source, and its new state is copied to every row.
	boolean isSelected = ((CheckBox) e.getSource()).isSelected();
	for (Customer entry : customers) {
	    entry.setSyncMarker(isSelected);
	}
	// Redraws the cells so the checkboxes show the changed markers.
	customerTable.refresh();
    }
    
    private void setButtonEnabled()
    {
	// One selected row enables all actions, none disables all, and several leave only
	// synchronisation enabled.
	if (customerTable.getSelectionModel().getSelectedItems().size() == 1)
	{
	    pbEdit.setDisable(false);
	    pbProjekt.setDisable(false);
	    pbDelete.setDisable(false);
	    pbSynchronisation.setDisable(false);
	}
	else if (customerTable.getSelectionModel().getSelectedItems().isEmpty())
	{
	    pbEdit.setDisable(true);
	    pbProjekt.setDisable(true);
	    pbDelete.setDisable(true);
	    pbSynchronisation.setDisable(true);
	}
	else if (customerTable.getSelectionModel().getSelectedItems().size() > 1)
	{
	    pbEdit.setDisable(true);
	    pbProjekt.setDisable(true);
	    pbDelete.setDisable(true);
	    pbSynchronisation.setDisable(false);
	}
    }
    
    /**
     * Search field text change handler.
     */
    private ChangeListener<String> onSearchTextChangeListener = new ChangeListener<String>() {

	@Override
	public void changed(ObservableValue<? extends String> observable, String oldValue, String newSearchKey)
	{
	    // Every text change runs a new database search with the full field text.
	    searchCustomers(newSearchKey);
	}
    };

    @Override
    public void startApplication() {
	// Focus goes to the search field so typing filters right away.
	dfSearchField.requestFocus();
    }
    

}

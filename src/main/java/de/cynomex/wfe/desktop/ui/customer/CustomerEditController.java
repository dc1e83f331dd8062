/*
 * Loads the customer form and lets the user create a new customer or edit an existing one, copying
 * values between the `Customer` bean and the text fields. `newInstance` builds the view and
 * injects the customer and the notifier, and `startApplication` then decides the mode and fills
 * the page. It must run before `save`, because it is the only place that sets `isCreate`. `save`
 * validates with `checkInput`, copies the fields back with `pageToBean`, and stores the customer
 * with `updateCustomer`. It then notifies the caller with an "update" event and closes the dialog.
 */
package de.cynomex.wfe.desktop.ui.customer;

import de.cynomex.foundation.object.GUID;
import de.cynomex.wfe.desktop.dao.CustomerDAO;
import de.cynomex.wfe.desktop.language.Translator;
import de.cynomex.wfe.desktop.model.Customer;
import de.cynomex.wfe.desktop.ui.WFEApplication;
import de.cynomex.wfe.desktop.ui.basis.ApplicationController;
import de.cynomex.wfe.desktop.ui.basis.BasisController;
import de.cynomex.wfe.desktop.ui.basis.DialogController;
import de.cynomex.wfe.desktop.ui.basis.ProcessEvent;
import de.cynomex.wfe.desktop.util.DialogAlertUtil;

import java.io.IOException;
import java.util.Collections;

import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomerEditController extends BasisController {

    private static final Logger logger = LoggerFactory.getLogger(CustomerEditController.class);

    /**
     * Liefert eine Instanz des Kunden Bearbeiten Controllers.
     * 
     * @return WFEApplication
     */
    public static WFEApplication newInstance(ApplicationController processNotifier, Customer customer)
    {
	WFEApplication application = null;
	
	try {

	    // The translator's resource bundle is passed so that `%key` texts in the FXML resolve to
	    // the current language.
	    FXMLLoader loader = new FXMLLoader(CustomerEditController.class.getResource("CustomerEdit.fxml"), Translator.getInstance().getResourceBundle());
	    BorderPane customerEdit = (BorderPane) loader.load();
	    // The loader creates the controller and injects the `@FXML` fields before `customer` is
	    // set, so `initialize` cannot see the customer yet.
	    CustomerEditController controller = (CustomerEditController) loader.getController();
	    controller.customer = customer;
	    controller.setProcessNotifier(processNotifier);
	    
	    // The title stays empty here because `startApplication` sets the dialog title.
	    application = new WFEApplication("", customerEdit, controller);

	} catch (IOException e) {
	    // After the exception is handled, null is returned.
	    DialogController.getInstance().handleException(e);
	}

	return application;
    }

    /**
     * DAO for customer db access.
     */
    private CustomerDAO dao = new CustomerDAO();
    
    @FXML
    private Button pbSave;

    @FXML
    private Button pbCancel;

    @FXML
    private TextField dfCustomerNumber;

    @FXML
    private TextField dfName1;

    @FXML
    private TextField dfName2;

    @FXML
    private TextField dfName3;
    
    @FXML
    private TextField dfContactPerson;

    @FXML
    private TextField dfStreet;

    @FXML
    private TextField dfZipcode;

    @FXML
    private TextField dfCity;
    
    /**
     * Create oder Edit Mode.
     */
    private boolean isCreate;

    /**
     * The customer to edit.
     */
    private Customer customer;
    
    private void beanToPage()
    {
	dfCustomerNumber.setText(customer.getCustomerNumber());
	dfName1.setText(customer.getName1());
	dfName2.setText(customer.getName2());
	dfName3.setText(customer.getName3());
	dfContactPerson.setText(customer.getContactPerson());
	dfStreet.setText(customer.getStreet());
	dfZipcode.setText(customer.getZipcode());
	dfCity.setText(customer.getCity());
    }

    /**
     * The cancel button action. Closes the dialog.
     */
    @FXML
    private void cancel()
    {
	DialogController.getInstance().closeDialog();
    }
    
    /**
     * Customer number and `dfName1` are both required. A missing value gets the "error" style
     * class, and a valid one has it removed. The `contains` guard keeps repeated failed saves from
     * adding the class more than once. The duplicate check runs only when both fields are filled,
     * so an empty number never reaches the database.
     */
    private boolean checkInput()
    {
	boolean rc = true;
	
	ObservableList<String> styleClass = dfName1.getStyleClass();
	
	// Null or empty counts as missing; whitespace such as " " passes because only `isEmpty` is
	// tested.
	if (dfName1.getText() != null && !dfName1.getText().isEmpty())
	    styleClass.removeAll(Collections.singleton("error"));
	else
	{
	    if (!styleClass.contains("error"))
		styleClass.add("error");
	    
	    rc = false;
	}
	
	ObservableList<String> styleClassNumber = dfCustomerNumber.getStyleClass();
	
	if (dfCustomerNumber.getText() != null && !dfCustomerNumber.getText().isEmpty())
	    styleClassNumber.removeAll(Collections.singleton("error"));
	else
	{
	    if (!styleClassNumber.contains("error"))
		styleClassNumber.add("error");
	    
	    rc = false;
	}
	
	// Example: in edit mode with "K100" typed and another customer already holding "K100", the
	// number field is marked and false is returned.
	if (rc)
	{
	    // Ist die Kundennummer bereits vorhanden?
	    if (checkIsDuplicateNumber(isCreate))
	    {
		if (!styleClassNumber.contains("error"))
		    styleClassNumber.add("error");
		
		rc = false;
	    }
	    else
		styleClassNumber.removeAll(Collections.singleton("error"));
	}
	
	return rc;
    }

    /**
     * Shows a warning alert as a side effect whenever it reports a duplicate.
     */
    private boolean checkIsDuplicateNumber(boolean isCreate)
    {
	Customer customerTest = dao.findByCustomerNumber(dfCustomerNumber.getText());
	
	// In create mode any customer found with the number is a duplicate. In edit mode only a
	// customer with a different id counts, so saving an unchanged number does not flag the
	// customer against itself.
	if (customerTest != null && (isCreate || (!isCreate && customerTest.getId().compareTo(customer.getId()) != 0)))
	{
	    DialogAlertUtil.showAlert(Alert.AlertType.WARNING, Translator.getTranslation("editCustomer.title"), Translator.getTranslation("duplicateCustomerNumber.text"));
	    return true;
	}
	
	return false;
    }

    @FXML
    private void initialize() {

    }
    
    private void pageToBean()
    {
	customer.setCustomerNumber(dfCustomerNumber.getText());
	customer.setName1(dfName1.getText());
	customer.setName2(dfName2.getText());
	customer.setName3(dfName3.getText());
	customer.setContactPerson(dfContactPerson.getText());
	customer.setStreet(dfStreet.getText());
	customer.setZipcode(dfZipcode.getText());
	customer.setCity(dfCity.getText());
    }
    
    @FXML
    private void save()
    {
	if (!checkInput())
	    return;
	
	// The bean is filled before the DAO call because `create` and `update` write the `customer`
	// object itself.
	pageToBean();
	
	// A failed insert or update keeps the dialog open with the typed data.
	if (!updateCustomer())
	    return;

	// The notifier is optional. `CustomerListController` answers "update" by searching again, so
	// the saved customer appears in the list.
	if (getProcessNotifier() != null)
	    getProcessNotifier().onNotifyEventReceived(new ProcessEvent("update"));

	DialogController.getInstance().closeDialog();
    }


    /**
     * Start the customer edit dialog.
     */
    @Override
    public void startApplication() {

	DialogController.getInstance().getDialogStage().setTitle(Translator.getTranslation("editCustomer.title"));

	// A null customer means create mode; for an existing customer `isCreate` keeps its default
	// false.
	if (customer == null)
	{
	    customer = new Customer();
	    isCreate = true;
	}

	beanToPage();

	dfCustomerNumber.requestFocus();
    }
    
    /**
     * Dataset in db update or insert. A failure is shown and gives false.
     */
    private boolean updateCustomer()
    {
	try
	{
	    // Only new records get a time-based UUID as their uid before insertion; edited records
	    // keep their uid.
	    if (isCreate)
	    {
		customer.setUid(GUID.timeBasedUUID().toRFCString());
		dao.create(customer);
	    }
	    else
		dao.update(customer);
	}
	catch (Exception e)
	{
	    // Any exception from the DAO is handed to the dialog controller, and the false result
	    // stops `save` before it notifies or closes.
	    DialogController.getInstance().handleException(e);
	    return false;
	}
	return true;
    }
}

/*
 * Loads a customer-mapping screen from FXML, lets the user pick an XML file, parses its customers
 * and lays them out as read-only rows. Each row shows the parsed customer beside the stored
 * customer found by the same customer number, or a placeholder when none exists. startApplication
 * opens the file chooser, and parsing fills the customers field that both showCustomers and the
 * later protocol creation read. Starting the mapping asks for confirmation, disables its button,
 * hands all parsed customers to the protocol service and navigates back.
 */
package de.cynomex.wfe.desktop.ui.meter;

import de.cynomex.wfe.desktop.dao.CustomerDAO;
import de.cynomex.wfe.desktop.language.Translator;
import de.cynomex.wfe.desktop.meter.GossenCustomerDto;
import de.cynomex.wfe.desktop.meter.GossenProtocolService;
import de.cynomex.wfe.desktop.meter.GossenXMLParser;
import de.cynomex.wfe.desktop.model.Customer;
import de.cynomex.wfe.desktop.ui.WFEApplication;
import de.cynomex.wfe.desktop.ui.basis.BasisController;
import de.cynomex.wfe.desktop.ui.basis.DialogController;
import de.cynomex.wfe.desktop.ui.basis.ProcessEvent;
import de.cynomex.wfe.desktop.util.DialogAlertUtil;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.stage.FileChooser;

public class MappingCustomerController extends BasisController {

   /**
    * Loads the FXML with the translator's resource bundle and wraps the root and its controller in
    * an application; on IOException the error goes to the dialog controller and null is returned.
    */
   public static WFEApplication newInstance() {
      WFEApplication application = null;
      try {
         final FXMLLoader loader = new FXMLLoader(
               MappingCustomerController.class.getResource("MappingCustomer.fxml"),
               Translator.getInstance().getResourceBundle());
         final BorderPane mappingCustomer = loader.load();
         final MappingCustomerController controller = loader.getController();
         application = new WFEApplication("", mappingCustomer, controller);
      } catch (final IOException e) {
         DialogController.getInstance().handleException(e);
      }
      return application;
   }

   /**
    * Kept as a field so the initial directory set after the first pick is reused when
    * startApplication runs again on this instance.
    */
   final FileChooser xmlFileChooser = new FileChooser();

   @FXML
   private Button pbHome;

   @FXML
   private Button pbStartMapping;

   @FXML
   private AnchorPane customerPanel;

   private CustomerDAO customerDao = new CustomerDAO();

   /**
    * Set by parseXMLFile; it stays null until a file has been chosen and parsed.
    */
   private List<GossenCustomerDto> customers;

   @FXML
   private void goHome() {
      DialogController.getInstance().goBack();
   }

   @FXML
   private void startMapping() {
      final String questionMessage = Translator.getTranslation("askStartImportMeterDialog.message");
      // Returns early when the user declines, leaving the button enabled and creating nothing.
      if (!DialogAlertUtil.showConfirmAlert(Translator.getTranslation("askStartImportMeterDialog.title"), questionMessage)) {
         return;
      }
      // Disabled before the protocols are created so the action can't be started again from this
      // screen.
      pbStartMapping.setDisable(true);
      createProtocols();
      goHome();
   }

   private void createProtocols() {
      final GossenProtocolService protocolService = new GossenProtocolService();
      // All parsed customers go in one call, and null is passed for the project because no target
      // is chosen on this screen.
      protocolService.createProtocols(customers, null);
   }

   @FXML
   private void initialize() {
      // Runs once after FXML injection, so the chooser gets its XML filter once per controller.
      initXmlFileChooser();
   }

   private void initXmlFileChooser() {
      final FileChooser.ExtensionFilter fileExtensions = new FileChooser.ExtensionFilter("XML", "*.xml");
      xmlFileChooser.getExtensionFilters().add(fileExtensions);
   }

   @Override
   public void onNotifyEventReceived(final ProcessEvent eventObject) {
   }

   @Override
   public void startApplication() {
      final File xmlFile = xmlFileChooser.showOpenDialog(DialogController.getInstance().getDialogStage());
      // A null file means the dialog was cancelled, and then nothing is parsed or shown.
      if (xmlFile != null) {
         // Only the first chosen file sets the initial directory, so later dialogs open in that
         // folder even after a file from another folder is picked.
         if (xmlFileChooser.getInitialDirectory() == null) {
            xmlFileChooser.setInitialDirectory(new File(xmlFile.getParent()));
         }
         // Parsing must come first, because showCustomers iterates the customers list that it
         // sets.
         parseXMLFile(xmlFile);
         showCustomers();
      }
   }

   private void parseXMLFile(final File xmlFile) {
      final GossenXMLParser parser = new GossenXMLParser(xmlFile);
      customers = parser.parseCustomers();
   }

   private void showCustomers() {
      // The header row sits at y 0 and customer rows start at 30, stepping 120 for boxes 100 high,
      // which leaves a 20 px gap. The third customer sits at 30 + 2 * 120 = 270. The rows of a file
      // chosen earlier are removed first.
      customerPanel.getChildren().clear();
      int posy = 0;
      final Label col1 = new Label("Messgerät");
      col1.setLayoutX(10);
      col1.setLayoutY(posy);
      final Label col2 = new Label("E-Protokolle");
      col2.setLayoutX(250);
      col2.setLayoutY(posy);
      posy += 30;
      customerPanel.getChildren().add(col1);
      customerPanel.getChildren().add(col2);
      for (final GossenCustomerDto customer : customers) {
         showMeterCustomer(posy, customer);
         showEProtokolleCustomer(posy, customer);
         posy += 120;
      }
   }

   private void showMeterCustomer(int posy, GossenCustomerDto customer) {
      final TextArea customerArea = new TextArea();
      // Three lines: the parsed customer's identification, name and street.
      customerArea.setText(customer.identification + "\n" + customer.name + "\n" + customer.street);
      customerArea.setLayoutX(10);
      customerArea.setLayoutY(posy);
      customerArea.setMinWidth(200);
      customerArea.setMaxWidth(200);
      customerArea.setMinHeight(100);
      customerArea.setMaxHeight(100);
      customerArea.setEditable(false);
      customerPanel.getChildren().add(customerArea);
   }

   private void showEProtokolleCustomer(int posy, GossenCustomerDto gossenCustomer) {
      // The parsed identification is used as the customer number; a null result means no stored
      // match, and the placeholder text is shown instead.
      final Customer customer = customerDao.findByCustomerNumber(gossenCustomer.identification);
      final TextArea customerArea = new TextArea();
      if (customer != null) {
         customerArea.setText(customer.getCustomerNumber() + "\n" + customer.getName1() + "\n" + customer.getStreet());
      } else {
         customerArea.setText("Neuer Kunde");
      }
      customerArea.setLayoutX(250);
      customerArea.setLayoutY(posy);
      customerArea.setMinWidth(200);
      customerArea.setMaxWidth(200);
      customerArea.setMinHeight(100);
      customerArea.setMaxHeight(100);
      customerArea.setEditable(false);
      customerPanel.getChildren().add(customerArea);
   }
}

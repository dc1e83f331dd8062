/*
 * Shows the customers delivered by a meter read, one row each, with the read-only customer data,
 * the stored customer that has the same customer number, and a scrollable list of radio buttons
 * for choosing where that customer's protocols go. newInstance copies the result's customers into
 * the controller before the screen is shown. startApplication then builds the rows, and each row's
 * toggle group is recorded in targetGroups in customer order. On a confirmed start,
 * createProtocols reads each row's selection, loads the chosen project by id when there is one,
 * and calls the protocol service once per customer before navigating back.
 */
package de.cynomex.wfe.desktop.ui.meter;

import de.cynomex.wfe.desktop.dao.CustomerDAO;
import de.cynomex.wfe.desktop.dao.ProjectDAO;
import de.cynomex.wfe.desktop.language.Translator;
import de.cynomex.wfe.desktop.meter.GossenCustomerDto;
import de.cynomex.wfe.desktop.meter.GossenMeterResultData;
import de.cynomex.wfe.desktop.meter.GossenProtocolService;
import de.cynomex.wfe.desktop.model.Customer;
import de.cynomex.wfe.desktop.model.Project;
import de.cynomex.wfe.desktop.ui.WFEApplication;
import de.cynomex.wfe.desktop.ui.basis.BasisController;
import de.cynomex.wfe.desktop.ui.basis.DialogController;
import de.cynomex.wfe.desktop.ui.basis.ProcessEvent;
import de.cynomex.wfe.desktop.util.DialogAlertUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.stage.FileChooser;

public class MappingXMLController extends BasisController {

   /**
    * The customers are copied into a new list, so later changes to the result's list don't affect
    * this screen; returns null after reporting the error when the FXML fails to load.
    */
   public static WFEApplication newInstance(GossenMeterResultData meterResultData) {
      WFEApplication application = null;
      try {
         final FXMLLoader loader = new FXMLLoader(
               MappingXMLController.class.getResource("MappingXML.fxml"),
               Translator.getInstance().getResourceBundle());
         final BorderPane mappingXML = loader.load();
         final MappingXMLController controller = loader.getController();
         // Set after load(), once the controller exists; only showCustomers and createProtocols
         // read it, and both run later.
         controller.customers = new ArrayList<>();
         controller.customers.addAll(meterResultData.customers);
         application = new WFEApplication("", mappingXML, controller);
      } catch (final IOException e) {
         DialogController.getInstance().handleException(e);
      }
      return application;
   }

   final FileChooser xmlFileChooser = new FileChooser();

   @FXML
   private Button pbHome;

   @FXML
   private Button pbStartMapping;

   @FXML
   private AnchorPane customerPanel;

   private CustomerDAO customerDao = new CustomerDAO();

   private List<GossenCustomerDto> customers;

   /**
    * Holds the group of the most recently built row; createProtocols reads targetGroups, not this
    * field.
    */
   private ToggleGroup tg;

   /**
    * The target group of each row, in the order of the customers.
    */
   private final List<ToggleGroup> targetGroups = new ArrayList<>();

   @FXML
   private void goHome() {
      DialogController.getInstance().goBack();
   }

   @FXML
   private void startMapping() {
      final String questionMessage = Translator.getTranslation("askStartImportMeterDialog.message");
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
      // Each customer's protocols go to the target chosen in its own row.
      for (int i = 0; i < customers.size(); i++) {
         // The selected radio button carries the project id; the default entry has none
         final String projectId = ((RadioButton) targetGroups.get(i).getSelectedToggle()).getId();
         // Stays null for the default entry, whose button has no id, so the service is then called
         // without a project.
         Project project = null;
         if (projectId != null) {
            final ProjectDAO projectDao = new ProjectDAO();
            // The id string was set from the project's id in createTargets, so it parses back to
            // that integer; for example, id "42" loads project 42.
            project = projectDao.find(Integer.valueOf(projectId));
         }
         final GossenProtocolService protocolService = new GossenProtocolService();
         // Wrapping the single customer in a list lets each call use that row's project; with
         // three customers the service is called three times.
         protocolService.createProtocols(List.of(customers.get(i)), project);
      }
   }

   @FXML
   private void initialize() {
   }

   @Override
   public void onNotifyEventReceived(final ProcessEvent eventObject) {
   }

   @Override
   public void startApplication() {
      // Rows are built here, after newInstance has filled customers.
      showCustomers();
   }

   private void showCustomers() {
      int posy = 0;
      final Label col1 = new Label("Messgerät");
      col1.setLayoutX(10);
      col1.setLayoutY(posy);
      final Label col2 = new Label("E-Protokolle");
      col2.setLayoutX(350);
      col2.setLayoutY(posy);
      posy += 30;
      customerPanel.getChildren().add(col1);
      customerPanel.getChildren().add(col2);
      for (final GossenCustomerDto customer : customers) {
         showMeterCustomer(posy, customer);
         showEProtokolleCustomer(posy, customer);
         // Rows are 200 high and step 220, leaving a 20 px gap; the second row starts at 30 + 220
         // = 250.
         posy += 220;
      }
   }

   private void showMeterCustomer(int posy, GossenCustomerDto customer) {
      final TextArea customerArea = new TextArea();
      customerArea.setText(customer.identification + "\n" + customer.name + "\n" + customer.street);
      customerArea.setLayoutX(10);
      customerArea.setLayoutY(posy);
      customerArea.setMinWidth(300);
      customerArea.setMaxWidth(300);
      customerArea.setMinHeight(200);
      customerArea.setMaxHeight(200);
      customerArea.setEditable(false);
      customerPanel.getChildren().add(customerArea);
   }

   private void showEProtokolleCustomer(int posy, GossenCustomerDto gossenCustomer) {
      // A null result shows the placeholder text and is passed on to createTargets, which then
      // offers only the default entry.
      final Customer customer = customerDao.findByCustomerNumber(gossenCustomer.identification);
      final TextArea customerArea = new TextArea();
      if (customer != null) {
         customerArea.setText(customer.getCustomerNumber() + "\n" + customer.getName1() + "\n" + customer.getStreet());
      } else {
         customerArea.setText("Neuer Kunde");
      }
      customerArea.setLayoutX(350);
      customerArea.setLayoutY(posy);
      customerArea.setMinWidth(300);
      customerArea.setMaxWidth(300);
      customerArea.setMinHeight(200);
      customerArea.setMaxHeight(200);
      customerArea.setEditable(false);
      customerPanel.getChildren().add(customerArea);
      // Passes the possibly null stored customer so that its projects can be offered as targets.
      createTargets(customer, posy);
   }

   private void createTargets(Customer customer, int posy) {
      final GridPane pane = new GridPane();
      pane.setMinWidth(280);
      pane.setHgap(10);
      pane.setVgap(10);
      // Each row gets its own group, which createProtocols reads for that row's customer.
      tg = new ToggleGroup();
      // The group is recorded before the null-customer return below, so a row without a stored
      // customer still keeps its index in targetGroups.
      targetGroups.add(tg);
      final RadioButton protokolle = new RadioButton("Protokolle");
      protokolle.setToggleGroup(tg);
      pane.add(protokolle, 0, 0, 1, 1);
      GridPane.setMargin(protokolle, new Insets(15, 0, 0, 15));
      // Preselected so every group has a selected toggle, which createProtocols casts and reads
      // without a null check.
      protokolle.setSelected(true);

      final ScrollPane scroll = new ScrollPane();
      scroll.setPrefSize(300, 200);
      // Placed at x 700, to the right of the two 300-wide text areas at x 10 and x 350, on the
      // row's y.
      scroll.setLayoutX(700);
      scroll.setLayoutY(posy);
      scroll.setContent(pane);
      customerPanel.getChildren().add(scroll);
      // Without a stored customer there are no projects, so only the default entry is shown.
      if (customer == null) {
         return;
      }

      int row = 1;
      for (final Project project : customer.getProjects()) {
         final RadioButton proj = new RadioButton(project.getDescription());
         // The id links the button to its project; createProtocols parses it back to load that
         // project.
         proj.setId(project.getId().toString());
         proj.setToggleGroup(tg);
         // Row 0 holds the default entry, so the projects fill rows 1 onward, one per project.
         pane.add(proj, 0, row++, 1, 1);
         GridPane.setMargin(proj, new Insets(0, 0, 0, 15));
      }
   }

}

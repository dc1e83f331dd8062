/*
 * Backs the dialog that starts a meter connection. It either launches an external client and
 * receives its data in a background task, or closes and opens the XML-file mapping screen. When
 * the task succeeds with an OK status, a success alert is shown, the dialog closes, and if result
 * data came back the mapping screen for those customers opens. Any other status shows an error
 * alert and closes the dialog.
 */
package de.cynomex.wfe.desktop.ui.meter;

import de.cynomex.wfe.desktop.language.Translator;
import de.cynomex.wfe.desktop.meter.MeterDataTask;
import de.cynomex.wfe.desktop.meter.MeterDataTaskResult;
import de.cynomex.wfe.desktop.ui.WFEApplication;
import de.cynomex.wfe.desktop.ui.basis.BasisController;
import de.cynomex.wfe.desktop.ui.basis.DialogController;
import de.cynomex.wfe.desktop.util.DialogAlertUtil;

import java.io.IOException;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Alert;
import javafx.scene.layout.BorderPane;

public class MeterStartConnectionDialogController extends BasisController {

   /**
    * Loads the FXML with the translator's bundle; returns null after reporting an IOException.
    */
   public static WFEApplication newInstance() {
      WFEApplication application = null;
      try {
         final FXMLLoader loader = new FXMLLoader(
               MeterStartConnectionDialogController.class.getResource("MeterStartConnectionDialog.fxml"),
               Translator.getInstance().getResourceBundle());
         final BorderPane connectionDialog = loader.load();
         final MeterStartConnectionDialogController controller = loader.getController();
         application = new WFEApplication("", connectionDialog, controller);
      } catch (final IOException e) {
         DialogController.getInstance().handleException(e);
      }
      return application;
   }

   @FXML
   private void cancel() {
      DialogController.getInstance().closeDialog();
   }

   @FXML
   private void startConnection() {
      // An IOException from launching the external process is reported through the dialog
      // controller.
      try {
         startMeterTask();
      } catch (final IOException e) {
         DialogController.getInstance().handleException(e);
      }
   }

   @FXML
   private void importXmlFile() {
      // Closes this dialog before switching to the mapping screen for a chosen XML file.
      DialogController.getInstance().closeDialog();
      final WFEApplication editApplication = MappingCustomerController.newInstance();
      DialogController.getInstance().goApplication(editApplication);
   }

   @FXML
   private void initialize() {
   }

   @Override
   public void startApplication() {
   }

   private void startMeterTask() throws IOException {
      final MeterDataTask dataTask = new MeterDataTask(MeterDataTask.Direction.RECEIVE);
      // The handler is registered before the task thread starts, so it is in place when the task
      // completes.
      dataTask.setOnSucceeded(stateEvent -> {
         if (dataTask.getValue().meterTaskStatus == MeterDataTaskResult.MeterTaskStatus.OK) {
            DialogAlertUtil.showAlert(Alert.AlertType.INFORMATION,
                  Translator.getTranslation("meterConnectionSuccessfull.title"),
                  Translator.getTranslation("meterConnectionSuccessfull.text"));
            DialogController.getInstance().closeDialog();
            // With an OK status but no result data, only the alert and the closing happen.
            if (dataTask.getValue().meterResultData != null) {
               final WFEApplication editApplication = MappingXMLController.newInstance(dataTask.getValue().meterResultData);
               DialogController.getInstance().goApplication(editApplication);
            }
         } else {
            DialogAlertUtil.showAlert(Alert.AlertType.ERROR,
                  Translator.getTranslation("meterConnectionFailed.title"),
                  Translator.getTranslation("meterConnectionFailed.text"));
            DialogController.getInstance().closeDialog();
         }
      });
      // Launch the external meter client before receiving its data
      final ProcessBuilder gossenClient = new ProcessBuilder("C:\\Program Files\\E-Protokolle\\WFEGossenClient.exe");
      // start() throws IOException if the process can't be launched, and then the receiving task
      // is never started.
      gossenClient.start();
      // Receiving runs on its own thread rather than on the caller's.
      new Thread(dataTask).start();
   }
}

/*
 * Drives a portal login dialog whose layout is built from FXML with the translator's resource
 * bundle and wrapped, together with its controller, in a WFEApplication. On start, saved
 * credentials in program parameters prefill the fields. Saving first marks empty fields with the
 * error style class. It then asks the portal server to test the login and shows any warnings,
 * stores or deletes the remembered credentials according to the checkbox, sends a LOGIN event to
 * the notifier if one is set, and closes the dialog. Cancel only closes the dialog.
 */
package de.cynomex.wfe.desktop.ui.protocol;

import de.cynomex.foundation.string.StringUtils;
import de.cynomex.wfe.desktop.dao.ProgramParameterDAO;
import de.cynomex.wfe.desktop.databeans.BillingCheckResult;
import de.cynomex.wfe.desktop.databeans.BillingInformationDataBean;
import de.cynomex.wfe.desktop.language.Translator;
import de.cynomex.wfe.desktop.model.ProgramParameter;
import de.cynomex.wfe.desktop.serverservice.PortalServerService;
import de.cynomex.wfe.desktop.ui.WFEApplication;
import de.cynomex.wfe.desktop.ui.basis.ApplicationController;
import de.cynomex.wfe.desktop.ui.basis.BasisController;
import de.cynomex.wfe.desktop.ui.basis.DialogController;
import de.cynomex.wfe.desktop.ui.basis.ProcessEvent;
import de.cynomex.wfe.desktop.util.DialogAlertUtil;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collections;

import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PortalLoginController extends BasisController {

	private static final Logger logger = LoggerFactory.getLogger(PortalLoginController.class);
	@FXML
	private Button pbSave;
	@FXML
	private TextField dfUser;
	@FXML
	private CheckBox ckRememberMe;
	@FXML
	private PasswordField dfPassword;

	private ApplicationController processNotifier;

	/**
	 * Returns null when the FXML cannot be loaded, because the IOException goes to the dialog
	 * controller's handler instead of being thrown.
	 */
	public static WFEApplication newInstance(ApplicationController processNotifier) {
		WFEApplication application = null;
		try {
			FXMLLoader loader = new FXMLLoader(PortalLoginController.class.getResource("PortalLogin.fxml"),
					Translator.getInstance().getResourceBundle());
			BorderPane loginDialog = loader.load();

			// The controller only exists after load(), so the notifier is set on it here rather
			// than through a constructor.
			PortalLoginController controller = loader.getController();
			controller.processNotifier = processNotifier;
			application = new WFEApplication("", loginDialog, controller);
		} catch (IOException e) {
			DialogController.getInstance().handleException(e);
		}
		return application;
	}

	@FXML
	private void cancel() {
		DialogController.getInstance().closeDialog();
	}

	/**
	 * Checks both fields independently so each gets its own marker. Empty or null text adds the
	 * error style class once, and the contains check prevents duplicates. Filled text removes
	 * every occurrence. For example, a filled user and an empty password return false with only
	 * the password field marked.
	 */
	private boolean checkInput() {
		boolean rc = true;
		ObservableList<String> styleClassUser = dfUser.getStyleClass();
		if (StringUtils.isNullOrEmpty(dfUser.getText())) {
			if (!styleClassUser.contains("error")) {
				styleClassUser.add("error");
			}
			rc = false;
		} else {
			styleClassUser.removeAll(Collections.singleton("error"));
		}

		ObservableList<String> styleClassPassword = dfPassword.getStyleClass();
		if (StringUtils.isNullOrEmpty(dfPassword.getText())) {
			if (!styleClassPassword.contains("error")) {
				styleClassPassword.add("error");
			}
			rc = false;
		} else {
			styleClassPassword.removeAll(Collections.singleton("error"));
		}

		return rc;
	}

	@FXML
	private void initialize() {
	}

	@FXML
	private void save() {

		// The order matters: no server call is made while a field is empty, and credentials are
		// remembered only after the login test lets the login continue.
		if (!checkInput()) {
			return;
		}
			
		if (testLogin() == false) {
			return;
		}

		setRememberMe();
		// Closing edit mask window.
		if (processNotifier != null) {
			final String event = "LOGIN";
			processNotifier.onNotifyEventReceived(new ProcessEvent(event));
		}
		DialogController.getInstance().closeDialog();
	}

	/**
	 * When the checkbox is ticked, both name and password are written as program parameters.
	 * Otherwise each stored entry is looked up and deleted if present, so unticking clears values
	 * saved earlier.
	 */
	private void setRememberMe() {
		ProgramParameterDAO programParameterDAO = new ProgramParameterDAO();
		if(ckRememberMe.isSelected()) {
			programParameterDAO.setValue("rememberme_name", dfUser.getText());
			programParameterDAO.setValue("rememberme_password", dfPassword.getText());
		} else {
			ProgramParameter rememberMeName = programParameterDAO.find("rememberme_name");
			if(rememberMeName != null) {
				programParameterDAO.delete(rememberMeName);
			}
			ProgramParameter rememberMePassword = programParameterDAO.find("rememberme_password");
			if(rememberMePassword != null) {
				programParameterDAO.delete(rememberMePassword);
			}
		}
	}


	/**
	 * Prefills only when a remembered name exists, taking the password from its own entry. It also
	 * ticks the checkbox so that a later save keeps both values stored.
	 */
	private void checkRememberMe() {
		ProgramParameterDAO programParameterDAO = new ProgramParameterDAO();
		ProgramParameter rememberMeName = programParameterDAO.find("rememberme_name");
		if(rememberMeName != null) {
			ProgramParameter remeberMePassword = programParameterDAO.find("rememberme_password");
			dfUser.setText(rememberMeName.getValue());
			dfPassword.setText(remeberMePassword.getValue());
			ckRememberMe.setSelected(true);
		}
	}

	/**
	 * In the code shown, this is the only place where saved credentials are loaded into the
	 * fields.
	 */
	@Override
	public void startApplication() {
		checkRememberMe();
	}

	/**
	 * A message number from the server is shown translated as a warning. A status of 1 then aborts
	 * the login, while any other status lets it continue.
	 */
	private boolean testLogin() {
		boolean rc = true;
		PortalServerService serverService = new PortalServerService();
		BillingInformationDataBean infoBean = serverService.testLogin(dfUser.getText(), dfPassword.getText());
		
		if(infoBean.getMessageNumber() != null) {
	    	DialogAlertUtil.showAlert(Alert.AlertType.WARNING, null,
	                Translator.getTranslation(infoBean.getMessageNumber()));
	    	if(infoBean.getStatus().intValue() == 1) {
	    		return false;
	    	}	
		}
		
		// Each billing status fills msg from its translated template: the amount warning uses the
		// available amount, and the period warning uses the end date. Any other status leaves msg
		// null, so no information alert appears.
		String msg = null;
		if(infoBean.getCheckResult().getStatus() == BillingCheckResult.STATUS_AMOUNT_WARNING) {
			msg = String.format(Translator.getTranslation("warningBillingPeriod.text.4"), 
					infoBean.getCheckResult().getAmountAvailable());
		}
		if(infoBean.getCheckResult().getStatus() == BillingCheckResult.STATUS_PERIOD_WARNING) {
			msg = String.format(Translator.getTranslation("warningBillingPeriod.text.5"), 
					new SimpleDateFormat("dd. MMMMM yyyy").format(infoBean.getCheckResult().getDateTo()));
		}		
		if(msg != null) {
	    	DialogAlertUtil.showAlert(Alert.AlertType.INFORMATION, null,
	                msg);

		}
		// Reaching this line means the login is accepted, even if a warning or information alert
		// was shown.
		return rc;
	}

}

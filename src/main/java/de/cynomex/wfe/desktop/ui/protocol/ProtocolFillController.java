/*
 * Shows a protocol form as HTML inside a JXBrowser view, fills it with customer and protocol
 * values, and writes the user's entries back into ProtocolData. newInstance loads the FXML and
 * injects customer and protocol, and startApplication must run afterwards: it reads the package,
 * sets which extra-data buttons show, seeds keyValues and creates the browser, whose finished
 * frame loads call initWebView to run the page's script functions and push keyValues in. Saving
 * pulls the form state out through the page's transfer() function, updates data, saves it and
 * stamps the protocol. The doNotCloseDialog flag is shared by every save path and decides whether
 * saveDataToPackage closes the dialog. Validation combines ProtocolValidator with page-side checks
 * and marks the failing fields in the page.
 */
package de.cynomex.wfe.desktop.ui.protocol;

import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.navigation.event.FrameLoadFinished;
import com.teamdev.jxbrowser.view.javafx.BrowserView;

import de.cynomex.foundation.string.StringUtils;
import de.cynomex.wfe.desktop.dao.ProtocolDAO;
import de.cynomex.wfe.desktop.jxbrowserservice.JXBrowserService;
import de.cynomex.wfe.desktop.language.Translator;
import de.cynomex.wfe.desktop.model.Customer;
import de.cynomex.wfe.desktop.model.Protocol;
import de.cynomex.wfe.desktop.model.ProtocolData;
import de.cynomex.wfe.desktop.ui.WFEApplication;
import de.cynomex.wfe.desktop.ui.basis.BasisController;
import de.cynomex.wfe.desktop.ui.basis.DialogController;
import de.cynomex.wfe.desktop.util.DialogAlertUtil;
import de.cynomex.wfe.desktop.util.ProtocolPackageUtil;
import de.cynomex.wfe.desktop.validator.ProtocolValidator;
import de.cynomex.wfe.desktop.validator.ValidationError;
import de.cynomex.wfe.pdfpackage.model.ProtocolPackage;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.stage.WindowEvent;

public class ProtocolFillController extends BasisController {
	
	private Customer customer;
	private Protocol protocol;
	private ProtocolPackage pPackage;
	private ProtocolData data;
	/**
	 * Serialized form values that are pushed into the page; taken from data, or seeded by
	 * initKeyValuesWithData when data holds none.
	 */
	private String keyValues;
	private String formType;
	/**
	 * Main frame of the browser, set in createBrowserView; every script call dereferences it, so
	 * those calls throw a NullPointerException if the browser had no main frame.
	 */
	private Frame frame;
	/**
	 * Returns null, after reporting the exception, when the FXML cannot be loaded; customer and
	 * protocol must be non-null because startApplication and initKeyValuesWithData dereference
	 * them.
	 */
	public static WFEApplication newInstance(Customer customer, Protocol protocol) {
		
		WFEApplication application = null;
		try {
			FXMLLoader loader = new FXMLLoader(ProtocolFillController.class.getResource("ProtocolFill.fxml"),Translator.getInstance().getResourceBundle());
			BorderPane protocolFill = loader.load();
			ProtocolFillController controller = (ProtocolFillController) loader.getController();
			controller.customer = customer;
			controller.protocol = protocol;
			application = new WFEApplication("",protocolFill,controller);
		}
		catch( IOException e ) {
			DialogController.getInstance().handleException(e);
		}
		return application;
	}
	
	/**
	 * Read and then reset to false by saveDataToPackage, so each caller sets it immediately before
	 * saving; true keeps the dialog open.
	 */
	private boolean doNotCloseDialog = false;
	
	@FXML
	private Button pbDialogTable002;
	
	@FXML
	private Button pbDialogTable006;
	
	@FXML
	private AnchorPane anchorPane;

	/**
	 * Closes only when the user confirms; the window close request is routed here as well and
	 * consumed, so declining keeps the window open.
	 */
	@FXML
	private void cancel(){
		boolean isOk = DialogAlertUtil.showConfirmAlert("Abbrechen bestätigen", "Möchten Sie beenden ohne zu speichern?"); 
		if( isOk ) {
			DialogController.getInstance().closeDialog();
		}
	}

	/**
	 * Hands the current data to the extra-data dialog, whose changes come back through
	 * onAdditionalDataChanged; data is only set once startApplication has run.
	 */
	@FXML
	private void dataInputTable002() {
		
		WFEApplication editApplication = ProtocolFillAdditionalDataController.newP002Instance(this::onAdditionalDataChanged, data);
		DialogController.getInstance().openDialog(editApplication,true);
	}
	
	@FXML
	private void dataInputTable006() {
		
		WFEApplication editApplication = ProtocolFillAdditionalDataController.newP006Instance(this::onAdditionalDataChanged, data);
		DialogController.getInstance().openDialog(editApplication,true);
	}
	
	@FXML
	private void initialize(){
		
	}
	
	/**
	 * Puts the same customer number, order number, dates and inspector under several field keys,
	 * so every form field that carries one of these values gets it. Null getters become empty
	 * strings. Address line i goes to three keys; for example, two address lines produce
	 * Auftraggeber_1, Auftraggeber_1_1, Auftraggeber_1_2, Auftraggeber_2, Auftraggeber_2_1 and
	 * Auftraggeber_2_2. The map is stored in data, and data's serialized form is returned.
	 */
	private String initKeyValuesWithData() {
		
		Map<String,String> initValues = new HashMap<>();
		initValues.put("Kundennummer", StringUtils.nullToEmptyString(customer.getCustomerNumber()));
		
		initValues.put("KundennummerS3", StringUtils.nullToEmptyString(customer.getCustomerNumber()));
		initValues.put("KundennummerS3_2", StringUtils.nullToEmptyString(customer.getCustomerNumber()));
		initValues.put("KundennummerS3_3", StringUtils.nullToEmptyString(customer.getCustomerNumber()));
		initValues.put("Kunden_Nr", StringUtils.nullToEmptyString(customer.getCustomerNumber()));
		initValues.put("Auftrags_Nr", StringUtils.nullToEmptyString(protocol.getNumber()));
		initValues.put("Auftrags_Nr_1", StringUtils.nullToEmptyString(protocol.getNumber()));
		initValues.put("Auftrags_Nr_2", StringUtils.nullToEmptyString(protocol.getNumber()));
		initValues.put("Auftrags_Nr_2_2", StringUtils.nullToEmptyString(protocol.getNumber()));
		initValues.put("Auftrags_Nr_2_3", StringUtils.nullToEmptyString(protocol.getNumber()));

		initValues.put("Pruefdatum", StringUtils.nullToEmptyString(protocol.getDisplayDateOfTest()));
		initValues.put("Pruefdatum__1", StringUtils.nullToEmptyString(protocol.getDisplayDateOfTest()));
		
		initValues.put("NPruefdatum", StringUtils.nullToEmptyString(protocol.getDisplayDateOfNextTest()));
		initValues.put("NPruefdatum__1", StringUtils.nullToEmptyString(protocol.getDisplayDateOfNextTest()));
		
		initValues.put("Pruefer", StringUtils.nullToEmptyString(protocol.getInspector()));
		initValues.put("Pruefer__1", StringUtils.nullToEmptyString(protocol.getInspector()));
		initValues.put("Pruefer__1_2", StringUtils.nullToEmptyString(protocol.getInspector()));
		initValues.put("Pruefer__1_3", StringUtils.nullToEmptyString(protocol.getInspector()));
		
		initValues.put("ProtokollBezeichnung__1", StringUtils.nullToEmptyString(protocol.getDescription()));
		
		initValues.put("dfAnlage", StringUtils.nullToEmptyString(protocol.getDescription()));
		
		String[] adressArray = customer.getAdressArray();
		for( int i = 0; i < adressArray.length; ++i ) {
			
			if( adressArray.length > i ) {
				initValues.put("Auftraggeber_" + (i+1), adressArray[i]);
				initValues.put("Auftraggeber_" + (i+1) + "_1", adressArray[i]);
				initValues.put("Auftraggeber_" + (i+1) + "_2", adressArray[i]);
			}
		}
		
		// Fixed defaults for these three fields, written on every seeding.
		initValues.put("dfNetz", "400");
		initValues.put("dfNetz2", "230");
		initValues.put("dfMessgeraeteVDE", "0413");
		
		data.setValues(initValues);
		
		return data.getKeyValues();
	}
	
	/**
	 * Runs on every finished frame load. It first calls the page's init and replaceDateFields
	 * functions, then installs a resize handler that scales the body by window width over 1300;
	 * for example, a 650 px wide window gives a zoom of 50%. The stored values are pushed in next,
	 * and finally validateData(false) marks invalid fields without showing an alert.
	 */
	private void initWebView() {
		
		try {
			
			frame.executeJavaScript("init()");
			frame.executeJavaScript("replaceDateFields()");
			frame.executeJavaScript("window.onresize = function(){document.body.style.zoom = (window.innerWidth / 1300)* 100 + '%'}");
			if( !StringUtils.isNullOrEmpty(keyValues)) {
				// Newlines are escaped as \n so the value stays inside a single-line JavaScript
				// string literal; an empty or null keyValues skips the call.
				frame.executeJavaScript(String.format("setValues(\"%s\")", keyValues.replace("\n", "\\n")));
			}
			validateData(false);
		}
		catch( IOException e ) {
			DialogController.getInstance().handleException(e);
		}
	}
	
	/**
	 * Stores the returned list in data's extra values under type.name, then saves with the dialog
	 * kept open.
	 */
	public synchronized void onAdditionalDataChanged(ProtocolFillAdditionalDataController.AdditionalProtocolType type, List<String> extraValues) {

		data.getExtraValues().put(type.name, extraValues);
		doNotCloseDialog = true;
		try {
			saveDataToPackage();	
		}
		catch( IOException e ) {
			DialogController.getInstance().handleException(e);
		}
		
	}
	
	@FXML
	private void save() {
		
		doNotCloseDialog = true;
		saveOrValidateProtocol(false);
	}
	
	@FXML
	private void saveClose(){
		
		doNotCloseDialog = false;
		saveOrValidateProtocol(false);
	}
	
	/**
	 * data is saved before the dialog is closed, and the flag is reset afterwards so the next save
	 * closes the dialog unless its caller sets the flag again.
	 */
	private void saveDataToPackage() throws IOException {
		
		data.saveData();
		if( !doNotCloseDialog ) {
			DialogController.getInstance().closeDialog();
		}
		doNotCloseDialog = false;
	}
	
	/**
	 * Reads the page state through transfer() first, so that both branches work on the latest
	 * entries. The save branch stores the data and stamps the protocol; the validate branch only
	 * checks and reports.
	 */
	private void saveOrValidateProtocol(boolean validate) {
		
		try {
			
			String newKeyValues = (String) frame.executeJavaScript("transfer()" );
			data.update( newKeyValues);
			if( !validate ) {
				saveDataToPackage();	
				updateProtocol();
			}
			else {
				validateData(true);
			}
		}
		catch( IOException e ) {
			DialogController.getInstance().handleException(e);
		}	
	}

	/**
	 * Button visibility, traced: a null circuitDataVersion with a type other than P006 or P012
	 * hides both buttons. P006 at version 1 shows only the 006 button, and P006 at version 2 shows
	 * both. P012 with a null version hides both, and a non-null version on a non-P006 type shows
	 * only the 002 button. On an IOException the method returns before any browser is created.
	 */
	@Override
	public void startApplication() {
		
		try {
			pPackage = ProtocolPackageUtil.readPackage(protocol.getType());
			data = new ProtocolData(protocol);
			formType = protocol.getType().getProtocolKey();
			Integer circuitDataVersion = protocol.getType().getCircuitDataVersion();
			
			if( formType.equals("P012") ) {
				
			}
			if( circuitDataVersion == null && !formType.equals("P006") && !formType.equals("P012")) {
				pbDialogTable002.setVisible(false);
				pbDialogTable006.setVisible(false);
			}
			else {
				
				if( circuitDataVersion == null && (!protocol.getType().getProtocolKey().equals("P006") || protocol.getType().getVersion() <= 1)) {
					pbDialogTable002.setVisible(false);
				}
				else {
					pbDialogTable002.setVisible(true);
				}
				
				if( protocol.getType().getProtocolKey().equals("P006") ) {
					pbDialogTable006.setVisible(true);
				}
				else {
					pbDialogTable006.setVisible(false);
				}
			}
			
		}
		catch( IOException e ) {
			DialogController.getInstance().handleException(e);
			return;
		}

		// Stored values take precedence; seeding happens only when data has none.
		keyValues = data.getKeyValues();
		if( StringUtils.isNullOrEmpty(keyValues) ) {
			keyValues = initKeyValuesWithData();
		}
		
		DialogController.getInstance().getDialogStage().setOnCloseRequest(new EventHandler<WindowEvent>() {
		
		        @Override
		        public void handle(WindowEvent we) {
		        	cancel();
		        	we.consume();
		        }
		    });  
		createBrowserView();
	}

	/**
	 * The package HTML is loaded straight into the main frame, and the frame field stays unset if
	 * there is no main frame. The load listener fires on every finished frame load.
	 */
	private void createBrowserView() {
		Browser browser = JXBrowserService.get().getBrowser();
        BrowserView browserView = BrowserView.newInstance(browser);
        anchorPane.getChildren().add(browserView);
        AnchorPane.setTopAnchor(browserView, 0.0);
        AnchorPane.setLeftAnchor(browserView, 0.0);
        AnchorPane.setRightAnchor(browserView, 0.0);
        AnchorPane.setBottomAnchor(browserView, 0.0);
        Optional<Frame> browserFrame = browser.mainFrame();
        if (browserFrame.isPresent()) {
            frame = browserFrame.get();
            frame.loadHtml(pPackage.getHtmlData());
        }
        browser.navigation().on(FrameLoadFinished.class, event -> {
            initWebView();
        });
	}
	
	/**
	 * Sets the protocol's update date to now and writes the protocol through ProtocolDAO.
	 */
	private void updateProtocol() {
		
		ProtocolDAO protocolDAO = new ProtocolDAO();
		protocol.setDateOfUpdateData(new Date());
		protocolDAO.update(protocol);
			
	}
	
	@FXML
	private void validate() throws IOException {
		
		saveOrValidateProtocol(true);
	}
	
	/**
	 * Clears earlier error marks, runs the page's technicalValidate, then validates data with
	 * ProtocolValidator. For P008, the page's checkSpecialValuesP008 must also return true, and it
	 * is not called when validation has already failed. Only errors that belong to HTML fields are
	 * marked in the page. showAction decides whether the result is also shown in an alert.
	 */
	private void validateData(boolean showAction) throws IOException {
		
		frame.executeJavaScript("clearErrors()");
		frame.executeJavaScript("technicalValidate()");
		ProtocolValidator validator = new ProtocolValidator(pPackage,data);
		boolean isValid = validator.validate();
		if( protocol.getType().getProtocolKey().equals("P008") ) {
			isValid = isValid && (Boolean) frame.executeJavaScript("checkSpecialValuesP008()");
		}
		if( !isValid ) {
			List<ValidationError> errors = validator.getErrors();
			for( ValidationError error : errors ) {
				if( error.isHtmlField() ) {
					frame.executeJavaScript("setError('" + error.getFieldName() + "', '" + error.getErrorMessage() + "')");
				}
			}
			if( showAction ) {
				DialogAlertUtil.showAlert(Alert.AlertType.WARNING, "Ergebnis der Prüfung", "Das Protokoll enthält ungültige Werte");
			}
		}
		else {
			if( showAction ) {
				DialogAlertUtil.showAlert(Alert.AlertType.INFORMATION, "Ergebnis der Prüfung", "Das Protokoll ist in Ordnung");
			}
		}
	}
}

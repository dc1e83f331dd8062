/*
 * Imports customers from a semicolon-separated CSV file that has a header row and is decoded as
 * Cp1252, creating a Customer for each record whose customer number is not already stored.
 * startImport checks that the path names an existing regular file, and runImport then parses it
 * with commons-csv and passes each record to buildAndAddCustomer through handleCsv. Customers are
 * created one at a time, so an error midway keeps the customers already created, reports the
 * exception and suppresses the success message. Once parsing has started, the dialog closes either
 * way.
 */
package de.cynomex.wfe.desktop.ui.service;

import de.cynomex.foundation.object.GUID;
import de.cynomex.foundation.string.StringUtils;
import de.cynomex.wfe.desktop.dao.CustomerDAO;
import de.cynomex.wfe.desktop.language.Translator;
import de.cynomex.wfe.desktop.model.Customer;
import de.cynomex.wfe.desktop.ui.WFEApplication;
import de.cynomex.wfe.desktop.ui.basis.BasisController;
import de.cynomex.wfe.desktop.ui.basis.DialogController;
import de.cynomex.wfe.desktop.util.DialogAlertUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.stage.FileChooser;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImportCustomerDialogController extends BasisController {

	private static final Logger logger = LoggerFactory.getLogger(ImportCustomerDialogController.class);

	/**
	 * Returns null when the FXML cannot be loaded, after the exception has been reported.
	 */
	public static WFEApplication newInstance() {

		WFEApplication application = null;
		try {
			FXMLLoader loader = new FXMLLoader(ImportCustomerDialogController.class.getResource("ImportCustomerDialog.fxml"),
					Translator.getInstance().getResourceBundle());
			BorderPane importDialog = (BorderPane) loader.load();
			ImportCustomerDialogController controller = loader.getController();
			application = new WFEApplication("", importDialog, controller);
		} catch (IOException e) {

			DialogController.getInstance().handleException(e);
		}
		return application;
	}

	final FileChooser fileChooserCsv = new FileChooser();
	private File importFile;
	private String actualCsvFilename;

	@FXML
	private TextField dfFilenameCsv;

	/**
	 * Clears the filename field and restricts the chooser to *.csv files.
	 */
	private void beanToPage() {
		dfFilenameCsv.setText("");
		FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("CSV Dateien (*.csv)", "*.csv");
		fileChooserCsv.getExtensionFilters().add(extFilter);
	}

	/**
	 * Each of the eight named columns is cut to at most 48 characters; for example, a 60-character
	 * NAME1 keeps its first 48. With header mapping, get(name) throws if the header lacks that
	 * column, and handleCsv catches this and stops the import.
	 */
	private void buildAndAddCustomer(CSVRecord csvRecord) {
		Customer customer = new Customer();
		String part = null;
		if ((part = csvRecord.get("KUNDENNUMMER")) != null) {
			customer.setCustomerNumber((part.length() > 48) ? part.substring(0, 48) : part);
		}
		if ((part = csvRecord.get("NAME1")) != null) {
			customer.setName1((part.length() > 48) ? part.substring(0, 48) : part);
		}
		if ((part = csvRecord.get("NAME2")) != null) {
			customer.setName2((part.length() > 48) ? part.substring(0, 48) : part);
		}
		if ((part = csvRecord.get("NAME3")) != null) {
			customer.setName3((part.length() > 48) ? part.substring(0, 48) : part);
		}
		if ((part = csvRecord.get("ANSPRECHPARTNER")) != null) {
			customer.setContactPerson((part.length() > 48) ? part.substring(0, 48) : part);
		}
		if ((part = csvRecord.get("STRASSE")) != null) {
			customer.setStreet((part.length() > 48) ? part.substring(0, 48) : part);
		}
		if ((part = csvRecord.get("PLZ")) != null) {
			customer.setZipcode((part.length() > 48) ? part.substring(0, 48) : part);
		}
		if ((part = csvRecord.get("ORT")) != null) {
			customer.setCity((part.length() > 48) ? part.substring(0, 48) : part);
		}
		CustomerDAO customerDao = new CustomerDAO();
		Customer customerOld = null;
		// Duplicates are detected only by customer number. A record with an empty number always
		// creates a new customer, and an existing number is skipped without updating the stored
		// customer.
		if (!StringUtils.isNullOrEmpty(customer.getCustomerNumber())) {
			customerOld = customerDao.findByCustomerNumber(customer.getCustomerNumber());
		}
		if (customerOld == null) {
			// Every new customer receives a fresh time-based UID before it is stored.
			customer.setUid(GUID.timeBasedUUID().toRFCString());
			customerDao.create(customer);
		}
	}

	@FXML
	private void cancel() {
		DialogController.getInstance().closeDialog();
	}

	/**
	 * Accepts only an existing regular file; an empty path also fails the existence check.
	 */
	private boolean checkInputCsvInput() {
		boolean rc = true;
		if (dfFilenameCsv.getText().isEmpty()) {
			rc = false;
		}
		File test = new File(dfFilenameCsv.getText());
		if (!test.exists() || test.isDirectory()) {
			rc = false;
		}
		return rc;
	}

	@FXML
	private void chooseFileCsv() {

		importFile = fileChooserCsv.showOpenDialog(DialogController.getInstance().getDialogStage());
		if (importFile != null) {
			dfFilenameCsv.setText(importFile.getAbsolutePath());
		}
	}

	/**
	 * Stops at the first exception and returns false after reporting it, while customers from
	 * earlier records stay created.
	 */
	private boolean handleCsv(CSVParser parser) {

		try {
			for (CSVRecord csvRecord : parser) {
				buildAndAddCustomer(csvRecord);
			}
		} catch (Exception e) {
			DialogController.getInstance().handleException(e);
			return false;
		}
		return true;
	}
	
	@FXML
	private void initialize() {
	}

	private void runImport() throws IOException {

		actualCsvFilename = dfFilenameCsv.getText();
		File csvData = new File(actualCsvFilename);

		// Uses ';' as the delimiter and '"' as the quote, takes the first record as the header,
		// and tolerates empty header names.
		CSVFormat format = CSVFormat.newFormat(';').withQuote('"').withHeader().withAllowMissingColumnNames(true);
		// try-with-resources closes the parser and the underlying file stream, even when an
		// exception occurs.
		try (CSVParser parser = new CSVParser(new InputStreamReader(new FileInputStream(csvData), "Cp1252"), format)) {
			
			if (handleCsv(parser)) {
				// A confirm alert is used only to show the success message, and its answer is
				// ignored.
				DialogAlertUtil.showConfirmAlert("Import Kunden", "Kunden wurden importiert");
			}
			DialogController.getInstance().closeDialog();
		} catch (Exception e) {
			DialogController.getInstance().handleException(e);
		}
	}

	@Override
	public void startApplication() {
		beanToPage();
	}

	@FXML
	private void startImport() throws Exception {
		if (!checkInputCsvInput()) {
			return;
		}
		runImport();
	}

	/**
	 * Returns false for an empty file, a first line that does not split into exactly 8 fields on
	 * ';', or a first line that does not start with "NAME1".
	 */
	private boolean testHeadLine(BufferedReader reader) {

		try {
			String headLine = reader.readLine();
			if (headLine == null) {
				return false;
			}
			String[] parts = headLine.split(";");
			if (parts.length != 8) {
				return false;
			} else {
				if (headLine.startsWith("NAME1")) {
					// OK, go on
				} else {
					return false;
				}
			}
		} catch (IOException e) {
			DialogController.getInstance().handleException(e);
			return true;
		}

		return true;
	}
}

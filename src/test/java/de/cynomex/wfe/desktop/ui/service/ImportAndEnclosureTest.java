/*
 * Checks the CSV customer import of ImportCustomerDialogController and the table of
 * ProtocolEnclosureListController. Both are made and driven on the FX thread through the field and
 * call helpers of CustomerListTest, whose setup also provides the shared data root.
 */
package de.cynomex.wfe.desktop.ui.service;

import static de.cynomex.wfe.desktop.TestSupport.onFx;
import static de.cynomex.wfe.desktop.ui.customer.CustomerListTest.call;
import static de.cynomex.wfe.desktop.ui.customer.CustomerListTest.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.cynomex.wfe.desktop.TestSupport;
import de.cynomex.wfe.desktop.ui.customer.CustomerListTest;
import de.cynomex.wfe.desktop.dao.CustomerDAO;
import de.cynomex.wfe.desktop.model.Customer;
import de.cynomex.wfe.desktop.model.ProtocolType;
import de.cynomex.wfe.desktop.util.StorageUtil;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * CSV import dialog and the enclosure list of the dashboard
 */
class ImportAndEnclosureTest {

	@BeforeAll
	static void newDataRoot() throws Exception {
		CustomerListTest.newDataRootAnsweringOk();
	}

	@Test
	void csvImportSkipsKnownNumbers(@TempDir Path dir) throws Exception {
		Customer known = new Customer();
		known.setCustomerNumber("K10");
		known.setName1("Schon da");
		new CustomerDAO().create(known);
		Path csv = dir.resolve("kunden.csv");
		// The file is Cp1252 with CRLF line ends and a header row. K10 is already known, K7 has
		// umlauts and ß, and K20's quoted NAME1 holds a semicolon.
		Files.writeString(csv, "KUNDENNUMMER;NAME1;NAME2;NAME3;ANSPRECHPARTNER;STRASSE;PLZ;ORT\r\n"
				+ "K10;Anders;;;;;;\r\n"
				+ "K7;Bäckerei Süß;Filiale Nord;;Frau Özdemir;Große Straße 7;50667;Köln\r\n"
				+ "K20;\"Meier; Sohn KG\";;;;Weg 1;80331;München\r\n", Charset.forName("Cp1252"));

		onFx(() -> {
			ImportCustomerDialogController dialog = (ImportCustomerDialogController) ImportCustomerDialogController.newInstance().getController();
			dialog.startApplication();
			((TextField) field(dialog, "dfFilenameCsv")).setText(csv.toString());
			return call(dialog, "startImport");
		});

		// Because the whole list is compared, no alert from before may remain in
		// TestSupport.alerts, and the import must raise exactly one.
		assertEquals(List.of("Kunden wurden importiert"), TestSupport.alerts);
		CustomerDAO dao = new CustomerDAO();
		// The known K10 keeps its name instead of taking Anders from the file, so known numbers
		// are skipped, not updated.
		assertEquals("Schon da", dao.findByCustomerNumber("K10").getName1());
		Customer imported = dao.findByCustomerNumber("K7");
		// The umlauts survive only if the file is read as Cp1252. The columns NAME1,
		// ANSPRECHPARTNER, STRASSE and ORT map to name1, contact person, street and city.
		assertEquals(List.of("Bäckerei Süß", "Frau Özdemir", "Große Straße 7", "Köln"),
				List.of(imported.getName1(), imported.getContactPerson(), imported.getStreet(), imported.getCity()));
		// The quotes are dropped, and the semicolon inside them stays part of the value.
		assertEquals("Meier; Sohn KG", dao.findByCustomerNumber("K20").getName1());
		// An empty matchcode is expected to find every customer: K10, K7 and K20, so the header
		// row made none.
		assertEquals(3, dao.searchCustomersWithMatchcode("").size());
	}

	@Test
	void enclosureListShowsActiveTypesWhoseEnclosuresShip() throws Exception {
		ProtocolEnclosureListController list = onFx(() -> {
			ProtocolEnclosureListController controller = (ProtocolEnclosureListController) ProtocolEnclosureListController.newInstance().getController();
			controller.startApplication();
			return controller;
		});
		TableView<ProtocolType> table = field(list, "protocolTable");
		List<String> keys = table.getItems().stream().map(ProtocolType::getProtocolKey).collect(Collectors.toList());
		// Exactly these four types appear, in this order, and each must ship its PDF named key
		// plus _Anlage.pdf in the help directory.
		assertEquals(List.of("P002", "P003", "P006", "P013"), keys);
		for (String key : keys) {
			assertTrue(new File(StorageUtil.getHelpDirectory(), key + "_Anlage.pdf").isFile(), key);
		}
		assertTrue(StorageUtil.getHelpFile().isFile() && StorageUtil.getOrderFile().isFile());
	}
}

/*
 * Drives the protocol list's print, show and print-selection handlers against a fresh database and
 * the portal from PrintFormularServiceTest, checking both what the user is told and what ends up
 * stored. Each test builds protocols for its own customer number and opens that customer's list
 * through listWithAllSelected, with every row shown and selected. It then invokes private handlers
 * by reflection through click and reads private controls through field. Alert answers and the
 * collected alert texts come from TestSupport, so a test presets the button before it clicks.
 */
package de.cynomex.wfe.desktop.ui.protocol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import de.cynomex.wfe.desktop.TestSupport;
import de.cynomex.wfe.desktop.dao.ProtocolDAO;
import de.cynomex.wfe.desktop.databeans.BillingCheckResult;
import de.cynomex.wfe.desktop.databeans.BillingProtocolsNotPermitted;
import de.cynomex.wfe.desktop.language.Translator;
import de.cynomex.wfe.desktop.model.Customer;
import de.cynomex.wfe.desktop.model.Protocol;
import de.cynomex.wfe.desktop.serverservice.PortalServerService;
import de.cynomex.wfe.desktop.serverservice.PrintFormularServiceTest;
import de.cynomex.wfe.desktop.ui.basis.BasisController;
import de.cynomex.wfe.desktop.ui.basis.DialogController;
import de.cynomex.wfe.desktop.util.StorageUtil;
import de.cynomex.wfe.portal.standin.PortalStandIn;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableView;
import javafx.stage.Stage;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Print and show buttons of the protocol list
 */
public class ProtocolListPartPrintTest {

	private static PortalStandIn portal;

	@BeforeAll
	static void setUp() throws Exception {
		// One fresh database and portal serve every test of the class, so each test uses its own
		// customer number to keep its protocols apart.
		portal = PrintFormularServiceTest.freshDatabaseAndPortal();
	}

	@AfterAll
	static void tearDown() {
		portal.stop();
	}

	/**
	 * Only the number and a name derived from it are set, e.g. "K1" gives the name "Kunde K1";
	 * nothing here stores the customer.
	 */
	private static Customer customer(String number) {
		Customer customer = new Customer();
		customer.setCustomerNumber(number);
		customer.setName1("Kunde " + number);
		return customer;
	}

	/**
	 * The customer's protocol list with all protocols shown and selected
	 */
	private static ProtocolListPartController listWithAllSelected(Customer customer) throws Exception {
		// Everything that touches the controller and its controls runs on the FX thread through
		// TestSupport.onFx, which hands the lambda's result back to the test thread.
		ProtocolListPartController controller = TestSupport.onFx(() -> {
			// The parent is an anonymous BasisController whose startApplication does nothing, and
			// the project is null, so the list holds the customer's protocols that belong to no
			// project, as the loose-list check in ProtocolScreensTest shows.
			ProtocolListPartController list = (ProtocolListPartController) ProtocolListPartController
					.newInstance(new BasisController() {

						@Override
						public void startApplication() {
						}
					}, customer, null).getController();
			list.startApplication();
			// Firing rbShowAll leaves the default filter, which ProtocolScreensTest shows lists
			// only unprinted protocols; severalPrintedAreMerged needs its printed ones in the
			// table.
			RadioButton showAll = field(list, "rbShowAll");
			showAll.fire();
			TableView<?> table = field(list, "protocolTable");
			table.getSelectionModel().selectAll();
			return list;
		});
		// the selection marks the rows in a later FX run
		TestSupport.onFx(() -> null);
		return controller;
	}

	/**
	 * Invokes a private no-argument handler by name, as a button click would, and returns its
	 * result; exceptions from the handler arrive wrapped in InvocationTargetException.
	 */
	private static Object click(ProtocolListPartController controller, String handler) throws Exception {
		Method method = ProtocolListPartController.class.getDeclaredMethod(handler);
		method.setAccessible(true);
		return method.invoke(controller);
	}

	/**
	 * Reads a private field of the controller by name; because the cast is unchecked, a wrong type
	 * only fails where the caller uses the value.
	 */
	@SuppressWarnings("unchecked")
	private static <T> T field(ProtocolListPartController controller, String name) throws Exception {
		Field field = ProtocolListPartController.class.getDeclaredField(name);
		field.setAccessible(true);
		return (T) field.get(controller);
	}

	/**
	 * Sets the portal's billing result so that key P003 is forbidden with a given text and logs in
	 * against the portal. Printing must then show exactly that text and leave the print date
	 * unset.
	 */
	@Test
	void notPermittedTypeIsRefused() throws Exception {
		Customer customer = customer("K1");
		Protocol protocol = PrintFormularServiceTest.newProtocol(customer, "P003", 2,
				"{\"bezeichnung\":\"Bohrmaschine\"}".getBytes(StandardCharsets.UTF_8));
		BillingProtocolsNotPermitted notPermitted = new BillingProtocolsNotPermitted();
		notPermitted.setProtocolKey("P003");
		notPermitted.setForbiddenText("Geräteprüfungen sind nicht gebucht.");
		BillingCheckResult result = new BillingCheckResult();
		result.setProtocolsNotPermitted(List.of(notPermitted));
		portal.setPaid(result);
		new PortalServerService().testLogin("pruefer", "geheim");
		// Preset before the click, so the alert raised by printFormular is answered and its text
		// is recorded in TestSupport.alerts.
		TestSupport.answerAlerts(ButtonType.OK);

		ProtocolListPartController list = listWithAllSelected(customer);
		TestSupport.onFx(() -> click(list, "printFormular"));

		// A single entry shows that only the refusal was raised, and that it carries the portal's
		// forbidden text unchanged.
		assertEquals(List.of("Geräteprüfungen sind nicht gebucht."), TestSupport.alerts);
		// The pause lets work that continues after the handler has returned finish before the
		// stored print date is checked.
		Thread.sleep(1000);
		assertNull(new ProtocolDAO().find(protocol.getId()).getDateOfPrint());
	}

	/**
	 * Two printed protocols each get a one-page PDF at their stored PDF path. Showing them must
	 * merge both into PDFAnzeige.pdf in the temp directory, which must then have two pages.
	 */
	@Test
	void severalPrintedAreMerged() throws Exception {
		Customer customer = customer("K2");
		for (int i = 0; i < 2; i++) {
			Protocol protocol = PrintFormularServiceTest.newProtocol(customer, "P003", 2, new byte[0]);
			// A print date makes the protocol count as printed; rbShowAll in listWithAllSelected
			// keeps it in the table.
			protocol.setDateOfPrint(new Date());
			new ProtocolDAO().update(protocol);
			// One empty page per protocol makes the expected page count of the merge equal to the
			// number of protocols.
			try (PDDocument pdf = new PDDocument()) {
				pdf.addPage(new PDPage());
				pdf.save(StorageUtil.getProtocolPDFFile(protocol.getId()));
			}
		}

		ProtocolListPartController list = listWithAllSelected(customer);
		// Not on the FX thread: there java.awt.Desktop.open (after the merge) never returns on this
		// machine (GTK); elsewhere it opens the viewer or fails
		Thread show = new Thread(() -> {
			try {
				click(list, "showFormular");
			} catch (Exception noViewer) {
				noViewer.printStackTrace();
			}
		});
		// As a daemon, the thread cannot keep the JVM alive if the viewer call never returns.
		show.setDaemon(true);
		show.start();

		File merged = new File(StorageUtil.getTempDirectory(), "PDFAnzeige.pdf");
		// Polls every 200 ms for up to 30 seconds; if the file never appears, the load below fails
		// the test.
		for (long end = System.currentTimeMillis() + 30000; !merged.exists() && System.currentTimeMillis() < end;) {
			Thread.sleep(200);
		}
		// The extra second lets the merge finish writing after the file first exists.
		Thread.sleep(1000);
		try (PDDocument document = PDDocument.load(merged)) {
			assertEquals(2, document.getNumberOfPages());
		}
	}

	/**
	 * Clears the first row's selection after all rows were selected and expects
	 * collectProtocolsToPrint to return only the second row's protocol, so the handler follows the
	 * table selection.
	 */
	@Test
	void aRowDeselectedWithCtrlIsNotPrinted() throws Exception {
		Customer customer = customer("K4");
		for (int i = 0; i < 2; i++) {
			PrintFormularServiceTest.newProtocol(customer, "P003", 2, new byte[0]);
		}
		ProtocolListPartController list = listWithAllSelected(customer);
		TableView<Protocol> table = field(list, "protocolTable");
		TestSupport.onFx(() -> {
			table.getSelectionModel().clearSelection(0);
			return null;
		});
		// the markers follow in a later FX run
		TestSupport.onFx(() -> null);
		assertEquals(List.of(table.getItems().get(1)), TestSupport.onFx(() -> click(list, "collectProtocolsToPrint")));
	}

	/**
	 * A P002 protocol whose gzipped data holds an id of 0 and nothing after the inspector label
	 * must raise the invalid-data alert on printing. It must also open the static form and leave
	 * the print date unset.
	 */
	@Test
	void invalidStaticProtocolOpensItsForm() throws Exception {
		Customer customer = customer("K3");
		Protocol protocol = PrintFormularServiceTest.newProtocol(customer, "P002", 1,
				PrintFormularServiceTest.gzip("{ \"protocolId\" : 0 }\nPruefer:\n"));
		TestSupport.answerAlerts(ButtonType.OK);
		ProtocolListPartController list = listWithAllSelected(customer);
		// Copy-on-write lets the test thread read the list safely while the FX thread adds to it.
		List<Node> opened = new CopyOnWriteArrayList<>();
		Thread closer = new Thread(() -> {
			// Every 500 ms a check is queued on the FX thread until one dialog has been captured;
			// the captured dialog is closed at once so the test does not stay waiting on it.
			while (opened.isEmpty()) {
				Platform.runLater(() -> {
					Stage dialog = DialogController.getInstance().getDialogStage();
					// The emptiness check is repeated here because several queued runs can reach
					// the FX thread before the first one adds the root.
					if (opened.isEmpty() && dialog != null && dialog.isShowing()) {
						opened.add(dialog.getScene().getRoot());
						DialogController.getInstance().closeDialog();
					}
				});
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		closer.setDaemon(true);
		closer.start();

		TestSupport.onFx(() -> click(list, "printFormular"));

		assertEquals(Translator.getTranslation("protocolInvalidData.text"), TestSupport.alerts.get(0));
		// The #pbDialogTable002 control marks the static form, as
		// fillOpensTheStaticOrTheDynamicForm also checks.
		assertNotNull(opened.get(0).lookup("#pbDialogTable002"));
		assertNull(new ProtocolDAO().find(protocol.getId()).getDateOfPrint());
	}
}

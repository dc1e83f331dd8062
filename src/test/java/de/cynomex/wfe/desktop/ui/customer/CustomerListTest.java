/*
 * Drives the customer list and the edit dialog on the FX thread through their private handlers and
 * fields. The reflection helpers call and field make this possible, and each test checks both the
 * table contents and the database. All tests share one database and one DialogController stage set
 * up in newDataRoot, so each test uses its own customer numbers and only checks or filters for
 * those. The helpers are static so other UI tests can reuse them.
 */
package de.cynomex.wfe.desktop.ui.customer;

import static de.cynomex.wfe.desktop.TestSupport.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.cynomex.wfe.desktop.Main;
import de.cynomex.wfe.desktop.TestSupport;
import de.cynomex.wfe.desktop.dao.CustomerDAO;
import de.cynomex.wfe.desktop.dao.ProtocolDAO;
import de.cynomex.wfe.desktop.dao.ProtocolTypeDAO;
import de.cynomex.wfe.desktop.language.Translator;
import de.cynomex.wfe.desktop.model.Customer;
import de.cynomex.wfe.desktop.model.Protocol;
import de.cynomex.wfe.desktop.ui.basis.DialogController;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Customer list, edit dialog and archive delete, driven through their handlers as a user's clicks
 * would
 */
public class CustomerListTest {

	@BeforeAll
	static void newDataRoot() throws Exception {
		newDataRootAnsweringOk();
		// Runs the retest search once, as the program does at start, before any list is opened.
		searchRetestAsAtStart();
		onFx(() -> {
			// DialogController is given a stage before any dialog is opened.
			DialogController.getInstance().setDialogStage(new Stage());
			return null;
		});
	}

	/** A new database; the toolkit runs and every alert is answered with OK */
	public static void newDataRootAnsweringOk() throws Exception {
		TestSupport.freshDatabase();
		onFx(() -> null);
		TestSupport.answerAlerts(ButtonType.OK);
	}

	/** The start's search for printed protocols due within ten days, which the list reads */
	static void searchRetestAsAtStart() throws Exception {
		Method retestSearch = Main.class.getDeclaredMethod("searchProtocolsForRetest");
		retestSearch.setAccessible(true);
		// searchProtocolsForRetest is private, so it is invoked by reflection on a new Main
		// instance.
		retestSearch.invoke(new Main());
	}

	/** Runs a controller's private handler as a user's click would */
	public static Object call(Object controller, String handler) throws Exception {
		// getDeclaredMethod only searches the controller's own class and takes no parameters, so
		// inherited handlers or handlers with arguments are not found.
		Method method = controller.getClass().getDeclaredMethod(handler);
		method.setAccessible(true);
		return method.invoke(controller);
	}

	@SuppressWarnings("unchecked")
	public static <T> T field(Object controller, String name) throws Exception {
		// The cast to T is unchecked; a wrong type only fails with ClassCastException where the
		// caller uses the value.
		Field field = controller.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return (T) field.get(controller);
	}

	/** Opens the edit dialog of the list (new customer when null), types number, name and city, saves */
	static CustomerEditController type(CustomerListController list, Customer customer, String number, String name, String city) throws Exception {
		return onFx(() -> {
			// The edit dialog is created for the given list, and startApplication runs before the
			// fields are filled in.
			CustomerEditController edit = (CustomerEditController) CustomerEditController.newInstance(list, customer).getController();
			edit.startApplication();
			((TextField) field(edit, "dfCustomerNumber")).setText(number);
			((TextField) field(edit, "dfName1")).setText(name);
			((TextField) field(edit, "dfCity")).setText(city);
			call(edit, "save");
			return edit;
		});
	}

	static CustomerListController openList() throws Exception {
		return onFx(() -> (CustomerListController) CustomerListController.newInstance().getController());
	}

	static List<String> numbers(CustomerListController list) throws Exception {
		TableView<Customer> table = field(list, "customerTable");
		return table.getItems().stream().map(Customer::getCustomerNumber).collect(Collectors.toList());
	}

	static Protocol printedProtocol(Customer customer, Date nextTest) {
		Protocol protocol = new Protocol();
		// findActive takes the active P002 type rather than a fixed version.
		protocol.setType(new ProtocolTypeDAO().findActive("P002"));
		protocol.setCustomer(customer);
		protocol.setUid("uid-" + System.nanoTime());
		// The print date is set because the retest search reads printed protocols.
		protocol.setDateOfPrint(new Date());
		protocol.setDateOfNextTest(nextTest);
		new ProtocolDAO().create(protocol);
		return protocol;
	}

	@Test
	void typedCustomersAreListedNaturallySortedSearchableAndMarkedForRetest() throws Exception {
		CustomerListController list = openList();
		type(list, null, "K10", "Elektro Müller GmbH", "Berlin");
		type(list, null, "K2", "Schmidt Haustechnik", "Hamburg");
		// Filters to K2 and K10 because other tests' customers share the table; natural order puts
		// K2 before K10, where plain string order would give K10 first.
		assertEquals(List.of("K2", "K10"), numbers(list).stream().filter(n -> n.matches("K2|K10")).collect(Collectors.toList()));

		// A next-test date five days ahead (5 × 86400000 ms) falls within the ten-day window of
		// the retest search.
		printedProtocol(new CustomerDAO().findByCustomerNumber("K10"), new Date(System.currentTimeMillis() + 5 * 86400000L));
		// The search is run again and the list reopened because the retest marker comes from that
		// search, not from the open list.
		searchRetestAsAtStart();
		list = openList();
		TableView<Customer> table = field(list, "customerTable");
		assertEquals(List.of("K10"), table.getItems().stream().filter(Customer::getHasRetestProtocolProperty).map(Customer::getCustomerNumber)
				.collect(Collectors.toList()));

		TextField search = field(list, "dfSearchField");
		onFx(() -> {
			// "ham" matches only K2's city, Hamburg.
			search.setText("ham");
			return null;
		});
		assertEquals(List.of("K2"), numbers(list));
	}

	@Test
	void emptyNameAndDuplicateNumberAreRefused() throws Exception {
		CustomerListController list = openList();
		type(list, null, "K20", "Erste AG", "Köln");
		// Clears the alerts left by earlier saves, so only this test's alerts are compared.
		TestSupport.alerts.clear();

		CustomerEditController edit = type(list, null, "K21", "", "Köln");
		// An empty name marks the field with the error style and nothing is stored.
		assertTrue(((TextField) field(edit, "dfName1")).getStyleClass().contains("error"));
		assertNull(new CustomerDAO().findByCustomerNumber("K21"));

		// Reusing K20 marks the number field, raises exactly one duplicate alert and leaves the
		// stored customer unchanged.
		edit = type(list, null, "K20", "Zweite AG", "Bonn");
		assertTrue(((TextField) field(edit, "dfCustomerNumber")).getStyleClass().contains("error"));
		assertEquals(List.of(Translator.getTranslation("duplicateCustomerNumber.text")), TestSupport.alerts);
		assertEquals("Erste AG", new CustomerDAO().findByCustomerNumber("K20").getName1());
	}

	@Test
	void aCustomerTheDatabaseRefusesShowsTheError() throws Exception {
		CustomerListController list = openList();
		TestSupport.alerts.clear();
		// longer than the name column holds
		type(list, null, "K40", "Elektro Müller ".repeat(20), "Trier");
		// Waits up to 5 s (50 × 100 ms), because the database error's alert can arrive after save
		// has returned.
		for (int i = 0; i < 50 && TestSupport.alerts.isEmpty(); i++) {
			Thread.sleep(100);
		}
		assertEquals(1, TestSupport.alerts.size());
		assertTrue(TestSupport.alerts.get(0).startsWith(Translator.getTranslation("exceptionDialog.text")), TestSupport.alerts.get(0));
		assertNull(new CustomerDAO().findByCustomerNumber("K40"));
	}

	@Test
	void theHeaderCheckboxMarksEveryCustomerWhileARowIsSelected() throws Exception {
		CustomerListController list = openList();
		type(list, null, "K50", "Erste GmbH", "Ulm");
		type(list, null, "K51", "Zweite GmbH", "Ulm");
		TableView<Customer> table = field(list, "customerTable");
		onFx(() -> {
			// A row is selected first, because the marking is expected to cover every customer
			// even while a row is selected.
			table.getSelectionModel().select(0);
			return null;
		});
		onFx(() -> {
			((CheckBox) ((TableColumn<?, ?>) field(list, "checkboxColumn")).getGraphic()).fire();
			return null;
		});
		// the marker update the selection defers
		onFx(() -> null);
		// Every customer in the table, including those from other tests, must carry the sync
		// marker.
		assertTrue(table.getItems().stream().allMatch(Customer::getSyncMarkerProperty));
	}

	@Test
	void archiveDeletesOnlyCustomersNothingReferences() throws Exception {
		CustomerListController list = openList();
		type(list, null, "K30", "Mit Protokoll", "Ulm");
		type(list, null, "K31", "Ohne alles", "Ulm");
		// K30 gets a printed protocol with no next-test date, so something refers to it, while K31
		// stays unreferenced.
		printedProtocol(new CustomerDAO().findByCustomerNumber("K30"), null);
		TestSupport.alerts.clear();

		TableView<Customer> table = field(list, "customerTable");
		for (String number : List.of("K30", "K31")) {
			onFx(() -> {
				table.getSelectionModel().clearSelection();
				// Clearing the selection first makes deleteCustomer act on exactly one customer
				// per pass.
				table.getSelectionModel().select(table.getItems().stream().filter(c -> number.equals(c.getCustomerNumber())).findFirst().get());
				call(list, "deleteCustomer");
				return null;
			});
		}
		// The first alert refuses K30; the second is the confirmation for K31, which is answered
		// OK, so only K31 is deleted.
		assertEquals(List.of(Translator.getTranslation("deleteCustomerNotPossible.text"), Translator.getTranslation("askDeleteCustomerDialog.message")),
				TestSupport.alerts);
		assertNotNull(new CustomerDAO().findByCustomerNumber("K30"));
		assertNull(new CustomerDAO().findByCustomerNumber("K31"));
		assertTrue(numbers(list).contains("K30") && !numbers(list).contains("K31"));
	}
}

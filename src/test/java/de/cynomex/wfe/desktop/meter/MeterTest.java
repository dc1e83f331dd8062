/*
 * Drives the measuring-device import and send end to end through the real controllers. Each test
 * writes the device data to INPUT or expects the sent data in OUTPUT, starts a connection or a
 * move on the JavaFX thread, and waits until the expected view or alerts appear. Tests run in
 * their declared order and build on each other, since later tests reuse the customers and
 * protocols of the first import. Every alert is answered OK and recorded, and views are inspected
 * by walking their node trees.
 */
package de.cynomex.wfe.desktop.meter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.cynomex.foundation.object.GUID;
import de.cynomex.wfe.desktop.TestSupport;
import de.cynomex.wfe.desktop.dao.CustomerDAO;
import de.cynomex.wfe.desktop.dao.ProjectDAO;
import de.cynomex.wfe.desktop.language.Translator;
import de.cynomex.wfe.desktop.model.Customer;
import de.cynomex.wfe.desktop.model.Project;
import de.cynomex.wfe.desktop.model.Protocol;
import de.cynomex.wfe.desktop.model.ProtocolData;
import de.cynomex.wfe.desktop.model.ProtocolJsonData;
import de.cynomex.wfe.desktop.persistence.DatabaseManager;
import de.cynomex.wfe.desktop.ui.WFEApplication;
import de.cynomex.wfe.desktop.ui.basis.DialogController;
import de.cynomex.wfe.desktop.ui.meter.MappingCustomerController;
import de.cynomex.wfe.desktop.ui.meter.MeterStartConnectionDialogController;
import de.cynomex.wfe.desktop.ui.protocol.ProtocolMoveTargetController;
import de.cynomex.wfe.desktop.util.StorageUtil;

import java.io.File;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.stage.Window;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Import from and send to the measuring device, played by its stand-in (stubs/gossen), which the
 * program starts from PATH (the pom puts target/bin first and names the stand-in's files)
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MeterTest {

	/**
	 * Paths relative to the working directory: the tests write the data the device should deliver
	 * to INPUT and expect the sent data in OUTPUT.
	 */
	private static final Path INPUT = Path.of("target/gossen-input.json");
	private static final Path OUTPUT = Path.of("target/gossen-output.json");
	/**
	 * Exact content texts of the success and failure alerts, compared with the recorded alerts.
	 */
	private static final String OK = "Die Daten wurden erfolgreich übertragen.";
	private static final String FAILED = "Die Verbindung zum Messgerät ist fehlgeschlagen.";

	/**
	 * Registered as the application panel, so the mapping view that an import opens lands in its
	 * center, and the tests wait on that center.
	 */
	private static final BorderPane panel = new BorderPane();

	@BeforeAll
	static void setUp() throws Exception {
		TestSupport.freshDatabase();
		// On a filesystem that separates with '/', the backslashes are no separators, so the whole
		// Windows path is one file name in target/bin, found by a PATH lookup of exactly that
		// command.
		Path link = Path.of("target/bin/C:\\Program Files\\E-Protokolle\\WFEGossenClient.exe");
		Files.createDirectories(link.getParent());
		// createSymbolicLink refuses an existing file, so a link left by an earlier run is removed
		// first.
		Files.deleteIfExists(link);
		Files.createSymbolicLink(link, Path.of("stubs/gossen/WFEGossenClient.sh").toAbsolutePath());
		Customer stored = new Customer();
		// The stored K-100 spells its street in full, unlike the device data, so the mapping shows
		// both versions side by side.
		stored.setCustomerNumber("K-100");
		stored.setName1("Muster GmbH");
		stored.setStreet("Hauptstraße 1");
		stored.setCity("Berlin");
		stored.setZipcode("10115");
		stored.setUid(GUID.timeBasedUUID().toRFCString());
		new CustomerDAO().create(stored);
		// getInstance runs on the JavaFX thread, and the panel is then set from the test thread.
		TestSupport.onFx(() -> DialogController.getInstance()).setApplicationPanel(panel);
		// From here on every alert is answered OK and its text collected in TestSupport.alerts.
		TestSupport.answerAlerts(ButtonType.OK);
	}

	@Test
	@Order(1)
	void importFromTheDeviceCreatesTheMissingCustomerAndOneProtocolPerDevice() throws Exception {
		// REPLACE_EXISTING because an earlier run or test may have left an INPUT file.
		Files.copy(Path.of("stubs/gossen/messung.json"), INPUT, StandardCopyOption.REPLACE_EXISTING);
		startConnection();
		// The mapping view filling the empty center marks the end of the import.
		waitFor(() -> panel.getCenter() != null);
		// The success alert is the first one recorded since setUp cleared the list.
		assertEquals(OK, TestSupport.alerts.get(0));
		// The text areas in view order: the device's K-100 with its abbreviated street, the stored
		// K-100, the device's K-200 without a stored match, and the entry for a new customer.
		assertEquals(List.of("K-100\nMuster GmbH\nHauptstr. 1", "K-100\nMuster GmbH\nHauptstraße 1", "K-200\nNeu AG\nRingweg 5", "Neuer Kunde"), mappingTexts());
		startMapping();

		// The device's K-100 is mapped onto the stored row and not created a second time.
		assertEquals(1L, DatabaseManager.getInstance().getEntityManager().createQuery("SELECT count(c) FROM Customer c WHERE c.customerNumber = 'K-100'").getSingleResult());
		Customer created = new CustomerDAO().findByCustomerNumber("K-200");
		// K-200 is created from the device's name, street, zip and city.
		assertEquals("Neu AG Ringweg 5 20095 Hamburg", created.getName1() + " " + created.getStreet() + " " + created.getZipcode() + " " + created.getCity());
		Protocol protocol = protocol("G-0001");
		// G-0001 becomes a P003 protocol of version 2 for the stored K-100, with the tester and
		// test date of the device data.
		assertEquals("P003 2 K-100 Max Prüfer 03.04.2024", protocol.getType().getProtocolKey() + " " + protocol.getType().getVersion() + " "
				+ protocol.getCustomer().getCustomerNumber() + " " + protocol.getInspector() + " " + new SimpleDateFormat("dd.MM.yyyy").format(protocol.getDateOfTest()));
		JSONObject data = json(protocol);
		// Customer and device values land under the form's German field names.
		assertEquals("K-100 Muster GmbH Bohrmaschine SN1 2024-02-01 230 true true", data.get("Kunden_Nr") + " " + data.get("Auftraggeber_1") + " " + data.get("bezeichnung") + " "
				+ data.get("fabriknr") + " " + data.get("kalibriert") + " " + data.get("nennspannung") + " " + data.get("phasig1") + " " + data.get("schutzklasse2"));
		// values scaled by their precision: 15 at -2 Ohm, 250000000 Ohm in MOhm, max of 0.00012 and 0.00031 A in mA
		assertEquals("true true 0.15 250 0.31 true", data.get("isolierungvorhandenIO") + " " + data.get("schutzabdeckungenNIO") + " " + data.get("schutzleiterwiderstand") + " "
				+ data.get("isolationswiderstand") + " " + data.get("schutzleiterstrom") + " " + data.get("prüfplaketteangebracht"));
		// A second device of the same customer gets its own protocol, G-0002.
		assertEquals("0.5 true", json(protocol("G-0002")).get("beruehrungsstrom") + " " + json(protocol("G-0002")).get("beruehrungsstromNIO"));
		// G-0003 belongs to the newly created K-200.
		assertEquals("K-200 Erika Muster 21.3", protocol("G-0003").getCustomer().getCustomerNumber() + " " + protocol("G-0003").getInspector() + " "
				+ json(protocol("G-0003")).get("ausloesezeit"));
	}

	@Test
	@Order(2)
	void sendWritesTheCustomerWithOneDevicePerProtocol() throws Exception {
		// the protocols as the import made them (not yet saved in their form)
		Customer customer = new CustomerDAO().findByCustomerNumber("K-100");
		Protocol drill = protocol("G-0001");
		Protocol kettle = protocol("G-0002");
		// Deleting OUTPUT first makes sure the file read below comes from this send.
		Files.deleteIfExists(OUTPUT);
		// sendToMeter waits for exactly two alerts, so the list must start empty.
		TestSupport.alerts.clear();
		sendToMeter(customer, drill, kettle);
		// The result of the send is the second alert of the pair.
		assertEquals(OK, TestSupport.alerts.get(1));
		// One customer with one device per protocol in the given order; the devices carry no
		// measurements, and fields without a value do not appear at all.
		assertEquals("{\"customers\":[{\"identification\":\"K-100\",\"name\":\"Muster GmbH\",\"street\":\"Hauptstraße 1\",\"city\":\"Berlin\",\"zip\":\"10115\",\"devices\":["
				+ "{\"identification\":\"G-0001\",\"manufacturer\":\"Hersteller A\",\"name\":\"Bohrmaschine\",\"typ\":\"T1\",\"serialno\":\"SN1\",\"department\":\"230#2.5#550#50#P1\",\"protectionClass\":\"2\"},"
				+ "{\"identification\":\"G-0002\",\"manufacturer\":\"Hersteller B\",\"name\":\"Wasserkocher\",\"typ\":\"WK2\",\"serialno\":\"SN2\",\"department\":\"230#8.7#2000#50#P1\",\"protectionClass\":\"1\"}]}]}", Files.readString(OUTPUT));
	}

	@Test
	@Order(3)
	void importFromAnXmlFileMakesACircuitTestAP002ProtocolWithItsTable() throws Exception {
		// The XML comes from the test resources next to this class.
		File xml = new File(getClass().getResource("messung.xml").toURI());
		TestSupport.alerts.clear();
		TestSupport.onFx(() -> {
			WFEApplication application = MappingCustomerController.newInstance();
			// what startApplication does once the file is chosen
			DialogController.getInstance().goBackApplication(application);
			// parseXMLFile and showCustomers are private, so they are called by reflection.
			call(application.getController(), "parseXMLFile", xml);
			return call(application.getController(), "showCustomers");
		});
		// The stored K-100 is offered again, and the XML's K-300 appears as a customer without a
		// stored match.
		assertEquals(List.of("K-100\nMuster GmbH\nHauptstr. 1", "K-100\nMuster GmbH\nHauptstraße 1", "K-300\nWerkstatt Klein\nFeldweg 3", "Neuer Kunde"), mappingTexts());
		startMapping();

		Protocol circuits = protocol("A-0001");
		assertEquals("P002 K-100", circuits.getType().getProtocolKey() + " " + circuits.getCustomer().getCustomerNumber());
		// The circuit table of a P002 protocol is kept as one JSON string under the extra-value
		// key "P002".
		List<String> table = new ProtocolData(circuits).getExtraValues().get("P002");
		assertEquals(1, table.size());
		assertTrue(table.get(0).startsWith("{\"rows\":[{\"number\":\"1\",\"zielbezeichnung\":\"Küche Steckdosen\",\"kabelTyp\":\"NYM-J\",\"leiterAnzahl\":\"3\",\"leiterQuerschnitt\":\"2.5\""), table.get(0));
		// The second circuit row follows the first inside the same JSON array.
		assertTrue(table.get(0).contains("\"verbraucherJa\":\"X\",\"rIso_L1-PE\":\"250\"},{\"number\":\"2\",\"zielbezeichnung\":\"Bad Licht\""), table.get(0));
		Protocol appliance = protocol("G-0010");
		// K-300 is created with its name from the XML, and its appliance protocol gets its
		// reading.
		assertEquals("P003 K-300 Werkstatt Klein Max Prüfer 0.25", appliance.getType().getProtocolKey() + " " + appliance.getCustomer().getCustomerNumber() + " "
				+ appliance.getCustomer().getName1() + " " + appliance.getInspector() + " " + json(appliance).get("schutzleiterwiderstand"));
	}

	@Test
	@Order(4)
	void anUnknownDeviceEndsInTheFailureMessageAndTheNextImportGoesThrough() throws Exception {
		// A device answer with an unexpected model and no customers must fail the connection.
		Files.writeString(INPUT, "{\"model\":\"METRAHIT\",\"customers\":[]}");
		TestSupport.alerts.clear();
		startConnection();
		waitFor(() -> !TestSupport.alerts.isEmpty());
		// Exactly one alert: no success message follows the failure.
		assertEquals(List.of("Die Verbindung zum Messgerät ist fehlgeschlagen."), TestSupport.alerts);

		// the port is free again for the next connection
		Files.copy(Path.of("stubs/gossen/messung.json"), INPUT, StandardCopyOption.REPLACE_EXISTING);
		TestSupport.alerts.clear();
		startConnection();
		waitFor(() -> !TestSupport.alerts.isEmpty());
		assertEquals(List.of(OK), TestSupport.alerts);
	}

	@Test
	@Order(5)
	void eachCustomerOfTheDeviceGoesToTheTargetChosenInItsRow() throws Exception {
		Customer stored = new CustomerDAO().findByCustomerNumber("K-100");
		Project hall = new Project();
		hall.setCustomer(stored);
		hall.setDescription("Halle 1");
		hall.setUid(GUID.timeBasedUUID().toRFCString());
		// The project becomes a second target in K-100's row of the mapping view.
		new ProjectDAO().create(hall);
		// The project is also added to the customer's own list, so both sides of the relation
		// agree in memory.
		stored.getProjects().add(hall);
		// Each device gets one measurement without steps, and %s takes the device number.
		String device = "{\"identification\":\"%s\",\"measurments\":[{\"tester\":\"Max\",\"testdate\":\"03.04.2024 10:00:00\",\"measurementSteps\":[]}]}";
		Files.writeString(INPUT, "{\"customers\":[{\"identification\":\"K-100\",\"devices\":[" + String.format(device, "G-0101") + "]},"
				+ "{\"identification\":\"K-200\",\"devices\":[" + String.format(device, "G-0201") + "]}]}");
		// The view left by an earlier test, kept so the wait can spot the new one.
		Node before = panel.getCenter();
		startConnection();
		waitFor(() -> panel.getCenter() != before);
		// the project in the first row, the second row left at "Protokolle"
		TestSupport.onFx(() -> {
			((Pane) ((ScrollPane) ((BorderPane) panel.getCenter()).getCenter()).getContent()).getChildren().stream().filter(ScrollPane.class::isInstance)
					.flatMap(targets -> ((Pane) ((ScrollPane) targets).getContent()).getChildren().stream())
					.filter(target -> "Halle 1".equals(((RadioButton) target).getText())).forEach(target -> ((RadioButton) target).setSelected(true));
			return null;
		});
		// Only K-100 owns a project named Halle 1, so only the first row changes its target.
		startMapping();

		assertEquals("Halle 1", protocol("G-0101").getProject().getDescription());
		// The row left at its default keeps G-0201 outside any project.
		assertNull(protocol("G-0201").getProject());
	}

	@Test
	@Order(6)
	void aProtocolWhoseDataCannotBeReadStopsTheSendWithItsError() throws Exception {
		Customer customer = new CustomerDAO().findByCustomerNumber("K-100");
		// G-0002's data file is overwritten below; in ISO-8859-1 the ü is a single byte that is
		// not valid UTF-8 on its own.
		Protocol kettle = protocol("G-0002");
		// written in another charset than the program's UTF-8
		Files.write(StorageUtil.getProtocolDataFile(kettle.getId()).toPath(), "{\"bezeichnung\":\"Wasserkocher Büro\"}".getBytes(StandardCharsets.ISO_8859_1));
		Files.deleteIfExists(OUTPUT);
		TestSupport.alerts.clear();
		WFEApplication application = TestSupport.onFx(() -> ProtocolMoveTargetController.newInstance(null, customer, List.of(protocol("G-0001"), kettle)));
		// Posted without waiting, so the test thread stays free while the dialog is open; the next
		// onFx runs after it because posted runnables run in order.
		Platform.runLater(() -> DialogController.getInstance().openDialog(application));
		TestSupport.onFx(() -> {
			((TableView<?>) application.getView().lookup("#targetTable")).getSelectionModel().select(0);
			((Button) application.getView().lookup("#pbMove")).fire();
			return null;
		});
		// Two alerts again, and the second carries the error about the unreadable data.
		waitFor(() -> TestSupport.alerts.size() == 2);
		assertTrue(TestSupport.alerts.get(1).startsWith(Translator.getTranslation("exceptionDialog.text")), TestSupport.alerts.get(1));
		// nothing sent: the move dialog stays open
		assertTrue(TestSupport.onFx(() -> application.getView().getScene().getWindow().isShowing()));
		TestSupport.onFx(() -> {
			// The dialog is closed here so that later tests start without it.
			DialogController.getInstance().closeDialog();
			return null;
		});
		// The failed read must stop the send before any OUTPUT is written.
		assertFalse(Files.exists(OUTPUT));
	}

	@Test
	@Order(7)
	void aDeviceThatIsNotReadyEndsTheSendInTheFailureMessage() throws Exception {
		// The device data reports only BUSY, which must fail the send.
		Files.writeString(INPUT, "{\"status\":\"BUSY\"}");
		Customer customer = new CustomerDAO().findByCustomerNumber("K-100");
		Protocol drill = protocol("G-0001");
		TestSupport.alerts.clear();
		sendToMeter(customer, drill);
		// The failure arrives as the second of the two alerts that sendToMeter waits for.
		assertEquals(FAILED, TestSupport.alerts.get(1));
	}

	@Test
	@Order(8)
	void aPortHeldByAnotherProgramEndsInTheFailureMessage() throws Exception {
		Files.copy(Path.of("stubs/gossen/messung.json"), INPUT, StandardCopyOption.REPLACE_EXISTING);
		TestSupport.alerts.clear();
		// Holding port 4444 here makes the program's own use of that port fail.
		try (ServerSocket other = new ServerSocket(4444)) {
			startConnection();
			// The failure alert comes first; accept below has no timeout and waits for the
			// connection the helper still makes.
			waitFor(() -> !TestSupport.alerts.isEmpty());
			// the device's helper, started all the same, reaches the other program
			other.accept().close();
		}
		assertEquals(List.of(FAILED), TestSupport.alerts);
	}

	@Test
	@Order(9)
	void anUmlautAcrossTwoReadsOfTheDeviceDataArrivesWhole() throws Exception {
		// the program reads the data in 4096-byte pieces: the ü takes bytes 4095 and 4096
		String head = "{\"customers\":[";
		String customer = "{\"identification\":\"K-400\",\"name\":\"Müller KG\",\"street\":\"Feldweg 3\",\"devices\":[]}";
		// head has 14 characters and the ü sits at index 35 of customer, so 4046 spaces put it at
		// index 4095. Everything before it is one byte per character, so its two UTF-8 bytes
		// straddle the end of the first 4096-byte read.
		Files.writeString(INPUT, head + " ".repeat(4095 - head.length() - customer.indexOf('ü')) + customer + "]}");
		TestSupport.onFx(() -> {
			// Emptying the center lets the wait below detect the new mapping view.
			panel.setCenter(null);
			return null;
		});
		startConnection();
		waitFor(() -> panel.getCenter() != null);
		// A split character would garble the customer name; K-400 has no stored match, so only the
		// new-customer entry follows.
		assertEquals(List.of("K-400\nMüller KG\nFeldweg 3", "Neuer Kunde"), mappingTexts());
	}

	@Test
	@Order(10)
	void anOverRangeReadingIsImportedAsTheDeviceGaveItWithTheRestOfTheProtocol() throws Exception {
		// The step's measurement data starts with ">" and is no plain number, and its precision is
		// 0.
		Files.writeString(INPUT, "{\"customers\":[{\"identification\":\"K-500\",\"name\":\"Elektro Nord\",\"devices\":[{\"identification\":\"G-0501\",\"name\":\"Heizlüfter\","
				+ "\"measurments\":[{\"tester\":\"Max Prüfer\",\"measurementSteps\":[{\"name\":\"Isolationswiderstand\",\"result\":\"passed\",\"measurementData\":\">999\",\"precision\":0}]}]}]}]}");
		TestSupport.onFx(() -> {
			panel.setCenter(null);
			return null;
		});
		startConnection();
		waitFor(() -> panel.getCenter() != null);
		startMapping();

		JSONObject data = json(protocol("G-0501"));
		// The text is kept as given, and the step still counts as passed.
		assertEquals("Heizlüfter >999 true", data.get("bezeichnung") + " " + data.get("isolationswiderstand") + " " + data.get("isolationswiderstandIO"));
	}

	@Test
	@Order(11)
	void deviceDataCutOffInTheMiddleClosesTheProgress() throws Exception {
		// The JSON stops inside the first customer object.
		Files.writeString(INPUT, "{\"customers\":[{\"identification\":\"K-600\",");
		List<Window> opened = new CopyOnWriteArrayList<>();
		TestSupport.onFx(() -> {
			// Every window opened from now on is recorded; the window list belongs to the JavaFX
			// thread, so the listener is added there.
			Window.getWindows().addListener((ListChangeListener<Window>) change -> {
				// next must be called to step through each part of a change before its added
				// windows can be read.
				while (change.next())
					opened.addAll(change.getAddedSubList());
			});
			return null;
		});
		startConnection();
		// At least one window must have opened and all of them must be closed again, so no
		// progress window is left open.
		waitFor(() -> !opened.isEmpty() && opened.stream().noneMatch(Window::isShowing));
	}

	/** Moves the protocols to the meter, the first target of the move dialog, and waits for its two alerts */
	private static void sendToMeter(Customer customer, Protocol... protocols) throws Exception {
		TestSupport.onFx(() -> {
			WFEApplication application = ProtocolMoveTargetController.newInstance(null, customer, List.of(protocols));
			// The first row of the target table is the meter, and pbMove starts the send.
			application.getController().startApplication();
			((TableView<?>) application.getView().lookup("#targetTable")).getSelectionModel().select(0);
			((Button) application.getView().lookup("#pbMove")).fire();
			return null;
		});
		// Two alerts mark the end of the send, and the second holds its result.
		waitFor(() -> TestSupport.alerts.size() == 2);
	}

	private static void startConnection() throws Exception {
		// Creates the connection dialog's controller and calls its private startConnection by
		// reflection on the JavaFX thread.
		TestSupport.onFx(() -> call(MeterStartConnectionDialogController.newInstance().getController(), "startConnection"));
	}

	private static void startMapping() throws Exception {
		TestSupport.onFx(() -> {
			((Button) panel.getCenter().lookup("#pbStartMapping")).fire();
			return null;
		});
	}

	private static List<String> mappingTexts() throws Exception {
		// The mapping view is a BorderPane whose center ScrollPane holds a Pane; only its TextArea
		// children, one per customer entry, are collected, in view order.
		return TestSupport.onFx(() -> ((Pane) ((ScrollPane) ((BorderPane) panel.getCenter()).getCenter()).getContent()).getChildren().stream()
				.filter(TextArea.class::isInstance).map(area -> ((TextArea) area).getText()).collect(Collectors.toList()));
	}

	private static Protocol protocol(String number) {
		// getSingleResult fails when no protocol or several protocols carry the number, so each
		// device number may be mapped only once across the tests.
		return DatabaseManager.getInstance().getEntityManager().createQuery("SELECT p FROM Protocol p WHERE p.number = :number", Protocol.class)
				.setParameter("number", number).getSingleResult();
	}

	private static JSONObject json(Protocol protocol) throws Exception {
		// Parses the protocol's stored form data into a JSON object for key lookups.
		return (JSONObject) JSONValue.parse(new ProtocolJsonData(protocol).getJson().get());
	}

	private static Object call(Object target, String name, Object... args) throws Exception {
		// getDeclaredMethods sees only the class's own methods; the first one with the name is
		// used, whatever its parameters.
		for (Method method : target.getClass().getDeclaredMethods()) {
			if (method.getName().equals(name)) {
				method.setAccessible(true);
				// A failure inside the called method surfaces as InvocationTargetException.
				return method.invoke(target, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// At most 600 waits of 100 ms, about 60 seconds, after which the final assertion fails
		// instead of hanging.
		for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean());
	}
}

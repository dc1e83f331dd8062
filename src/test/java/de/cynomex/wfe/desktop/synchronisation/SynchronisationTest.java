/*
 * Runs the archive side in this JVM and the client side as SyncClientPeer in a child JVM, each
 * with its own fresh database, and compares what each side holds afterwards. setUp builds the
 * client's working directory under target/sync-client from copies of properties and
 * DatenbankUpdates plus an empty client.properties. runClient starts the peer there and returns
 * its log lines. The tests run in a fixed order against the same archive database, so later tests
 * see earlier data; for example, D1 exists on the archive only after the second test's first
 * synchronisation. makeCustomer and describe run on both sides, so a customer's content can be
 * compared as one string.
 */
package de.cynomex.wfe.desktop.synchronisation;

import static de.cynomex.wfe.desktop.TestSupport.onFx;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.cynomex.foundation.object.GUID;
import de.cynomex.wfe.desktop.TestSupport;
import de.cynomex.wfe.desktop.dao.CustomerDAO;
import de.cynomex.wfe.desktop.dao.ProjectDAO;
import de.cynomex.wfe.desktop.dao.ProtocolDAO;
import de.cynomex.wfe.desktop.dao.ProtocolPhotoDAO;
import de.cynomex.wfe.desktop.dao.ProtocolTypeDAO;
import de.cynomex.wfe.desktop.dao.SynchronisationDAO;
import de.cynomex.wfe.desktop.model.Customer;
import de.cynomex.wfe.desktop.model.Project;
import de.cynomex.wfe.desktop.model.Protocol;
import de.cynomex.wfe.desktop.model.ProtocolPhoto;
import de.cynomex.wfe.desktop.ui.WFEApplication;
import de.cynomex.wfe.desktop.ui.service.SynchronisationDialogController;
import de.cynomex.wfe.desktop.util.StorageUtil;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.scene.control.ButtonType;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer.OrderAnnotation;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Archive (this JVM, working directory without client.properties) and client desktop
 * ({@link SyncClientPeer} in a child JVM) synchronise over loopback
 */
@TestMethodOrder(OrderAnnotation.class)
class SynchronisationTest {

	/**
	 * A relative path, resolved against this JVM's working directory; it becomes the peer's
	 * working directory and holds its log, its data root and the archive-ready signal file.
	 */
	private static final File CLIENT_DIR = new File("target/sync-client");

	@BeforeAll
	static void setUp() throws Exception {
		TestSupport.freshDatabase();
		onFx(() -> null);
		// Deleting first keeps a previous run's client database, log and archive-ready file from
		// affecting this run.
		FileUtils.deleteDirectory(CLIENT_DIR);
		FileUtils.copyDirectory(new File("properties"), new File(CLIENT_DIR, "properties"));
		FileUtils.copyDirectory(new File("DatenbankUpdates"), new File(CLIENT_DIR, "DatenbankUpdates"));
		// Only the existence of this empty file separates the client's working directory from the
		// archive's, which has no client.properties.
		new File(CLIENT_DIR, "properties/client.properties").createNewFile();
	}

	/** A customer with a project holding a P002 protocol with its data.pd and a photo */
	static Customer makeCustomer(String number) throws IOException {
		Customer customer = new Customer();
		customer.setCustomerNumber(number);
		customer.setName1("Kunde " + number);
		customer.setUid(GUID.timeBasedUUID().toRFCString());
		new CustomerDAO().create(customer);
		Project project = new Project();
		project.setCustomer(customer);
		project.setDescription("Projekt " + number);
		project.setUid(GUID.timeBasedUUID().toRFCString());
		new ProjectDAO().create(project);
		Protocol protocol = new Protocol();
		protocol.setCustomer(customer);
		protocol.setProject(project);
		protocol.setNumber("Nr " + number);
		protocol.setType(new ProtocolTypeDAO().find("P002", 1));
		protocol.setUid(GUID.timeBasedUUID().toRFCString());
		new ProtocolDAO().create(protocol);
		// Path depends on the id assigned by create; the number in the content lets describe tell
		// customers apart after they cross over.
		Files.writeString(StorageUtil.getProtocolDataFile(protocol.getId()).toPath(), "data.pd " + number);
		ProtocolPhoto photo = new ProtocolPhoto(protocol, number + ".jpg", "Foto " + number);
		photo.setUid(GUID.timeBasedUUID().toRFCString());
		new ProtocolPhotoDAO().create(photo);
		Files.writeString(StorageUtil.getProtocolPhotoFile(protocol.getId(), photo.getFileName()).toPath(), "Foto " + number);
		return customer;
	}

	/** What this database holds of the customer made by {@link #makeCustomer(String)} */
	static String describe(String number) throws IOException {
		Customer customer = new CustomerDAO().findByCustomerNumber(number);
		// Returns "fehlt" when the customer, its first project or that project's first protocol is
		// missing; only these first entries are compared.
		if (customer == null || customer.getProjects().isEmpty() || customer.getProjects().get(0).getProtocols().isEmpty())
			return "fehlt";
		Project project = customer.getProjects().get(0);
		Protocol protocol = project.getProtocols().get(0);
		// For "A1" this yields "Kunde A1|Projekt A1|Nr A1|data.pd A1", and the photo loop adds
		// "|Foto A1", the exact string asserted in the first test.
		String text = customer.getName1() + "|" + project.getDescription() + "|" + protocol.getNumber() + "|"
				+ Files.readString(StorageUtil.getProtocolDataFile(protocol.getId()).toPath());
		for (ProtocolPhoto photo : protocol.getProtocolPhotos())
			text += "|" + Files.readString(StorageUtil.getProtocolPhotoFile(protocol.getId(), photo.getFileName()).toPath());
		return text;
	}

	private static List<String> runClient(String... args) throws Exception {
		Path log = new File(CLIENT_DIR, "peer.log").toPath();
		// Starts the same java binary with this JVM's classpath, so the peer sees the same
		// classes; file.encoding fixes its output charset to UTF-8, which is what readAllLines
		// assumes.
		ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dfile.encoding=UTF-8", "-cp",
				System.getProperty("java.class.path"), SyncClientPeer.class.getName());
		// Arguments go after the class name, so they reach SyncClientPeer.main; any argument
		// selects its second mode.
		builder.command().addAll(List.of(args));
		// ALLUSERSPROFILE points at a directory of its own, so the client's data root is separate
		// from this JVM's.
		builder.environment().put("ALLUSERSPROFILE", new File(CLIENT_DIR, "data").getAbsolutePath());
		// stderr is merged into the log, so stack traces show up in the assertion messages that
		// print the log.
		Process peer = builder.directory(CLIENT_DIR).redirectErrorStream(true).redirectOutput(log.toFile()).start();
		// After 150 s the peer is killed; whatever it logged so far is still returned and checked.
		if (!peer.waitFor(150, TimeUnit.SECONDS))
			peer.destroyForcibly();
		return Files.readAllLines(log);
	}

	@Test
	@Order(1)
	void syncCarriesCustomersProjectsProtocolsAndPhotosBothWays() throws Exception {
		Customer customer = makeCustomer("A1");
		// Queues A1 on the archive side, so this synchronisation sends it to the client, which
		// then prints it on its ARRIVED line.
		new SynchronisationDAO().addWaitingSyncRequestForCustomer(customer);
		ServerSynchronisationTask archive = new ServerSynchronisationTask();
		// The archive task runs on its own thread and serves the client's connection; get waits
		// for its outcome with a timeout.
		new Thread(archive).start();

		List<String> client = runClient();

		assertTrue(archive.get(30, TimeUnit.SECONDS), String.join("\n", client));
		assertEquals(0, archive.getResult());
		assertTrue(client.contains("RESULT 0"), String.join("\n", client));
		assertTrue(client.contains("ARRIVED Kunde A1|Projekt A1|Nr A1|data.pd A1|Foto A1"), String.join("\n", client));
		assertEquals("Kunde C1|Projekt C1|Nr C1|data.pd C1|Foto C1", describe("C1"));
	}

	@Test
	@Order(2)
	void aClientChangeToAProtocolTheArchiveDeletedKeepsTheSyncWorking() throws Exception {
		ServerSynchronisationTask first = new ServerSynchronisationTask();
		new Thread(first).start();
		// The client runs asynchronously because its second synchronisation waits for
		// archive-ready, which this thread creates only later; assertDoesNotThrow turns
		// runClient's checked exceptions into a failure inside the supplier.
		CompletableFuture<List<String>> client = CompletableFuture.supplyAsync(() -> assertDoesNotThrow(() -> runClient("conflict")));
		// After the first synchronisation the archive holds D1, and its protocol is deleted here,
		// so the client's later change refers to a protocol the archive no longer has.
		assertTrue(first.get(60, TimeUnit.SECONDS));
		new ProtocolDAO().delete(new CustomerDAO().findByCustomerNumber("D1").getProjects().get(0).getProtocols().get(0));

		// the client's change and its attachment archive are passed over, and the sync goes on
		ServerSynchronisationTask second = new ServerSynchronisationTask();
		new Thread(second).start();
		// The second task's message is read through onFx until it is non-empty, which shows that
		// the task is running; the extra second of sleep follows before the client is released.
		while (onFx(second::getMessage).isEmpty())
			Thread.sleep(100);
		Thread.sleep(1000);
		new File(CLIENT_DIR, "archive-ready").createNewFile();
		// Both of the client's synchronisations must report RESULT 0, even though the second one
		// carried a change to the deleted protocol.
		List<String> results = client.get().stream().filter(line -> line.startsWith("RESULT")).collect(Collectors.toList());
		assertEquals(List.of("RESULT 0", "RESULT 0"), results, String.join("\n", client.get()));
		assertTrue(second.get(30, TimeUnit.SECONDS));
	}

	/** Loads the dialog from its FXML and presses "start", as the user does */
	private static void pressStart() throws Exception {
		onFx(() -> {
			WFEApplication dialog = SynchronisationDialogController.newInstance();
			// save is private and handles the dialog's start button, so it is invoked by
			// reflection on the controller returned by getController.
			Method save = SynchronisationDialogController.class.getDeclaredMethod("save");
			save.setAccessible(true);
			return save.invoke(dialog.getController());
		});
	}

	@Test
	@Order(3)
	void differentSyncVersionsEndInTheVersionMessage() throws Exception {
		File properties = new File(CLIENT_DIR, "properties/wfe.properties");
		// Raises the client's SyncVersion from 1 to 2, so the two sides differ; the client is
		// expected to report RESULT 3.
		Files.writeString(properties.toPath(), Files.readString(properties.toPath()).replace("SyncVersion=1", "SyncVersion=2"));
		// Here the archive side is started through the dialog, not through a directly created
		// task, and its alert is answered OK.
		TestSupport.answerAlerts(ButtonType.OK);
		pressStart();

		List<String> client = runClient();

		assertTrue(client.contains("RESULT 3"), String.join("\n", client));
		// Waits up to 10 s (100 × 100 ms) for the version alert.
		for (int i = 0; i < 100 && TestSupport.alerts.isEmpty(); i++)
			Thread.sleep(100);
		assertEquals(List.of("Die Synchronisationsversion dieses Programms ist veraltet. Bitte aktualisieren Sie das Programm."),
				TestSupport.alerts);
	}

	@Test
	@Order(4)
	void aCustomerWithoutNumberStopsTheStart() throws Exception {
		// The customer has no number and is created on the archive side, so pressing start must
		// refuse before any synchronisation begins.
		Customer customer = new Customer();
		customer.setName1("Ohne Nummer");
		new CustomerDAO().create(customer);
		TestSupport.answerAlerts(ButtonType.OK);

		pressStart();

		assertEquals(List.of("Es sind Kunden ohne Kundennummer vorhanden. Synchronisation kann nicht gestartet werden"), TestSupport.alerts);
	}
}

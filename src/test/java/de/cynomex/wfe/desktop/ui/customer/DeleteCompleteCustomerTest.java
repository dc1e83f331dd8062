/*
 * On the client desktop, deleting a customer whose rows were all recorded as synchronised must
 * remove the customer, its project, both protocols with their photo and note rows, every
 * synchronisation row not of type Customer, and each protocol's folder. Setup writes an empty
 * client.properties before any settings are read. The data is built through the DAOs, and one
 * SynchronisationData row is stored per entity. The JPA cache is then evicted and the entity
 * manager cleared. The delete runs on the FX thread through the list controller's private handler.
 * Results are checked in the alerts, in native row counts and on disk.
 */
package de.cynomex.wfe.desktop.ui.customer;

import static de.cynomex.wfe.desktop.TestSupport.onFx;
import static de.cynomex.wfe.desktop.ui.customer.CustomerListTest.call;
import static de.cynomex.wfe.desktop.ui.customer.CustomerListTest.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.cynomex.wfe.desktop.TestSupport;
import de.cynomex.wfe.desktop.dao.CustomerDAO;
import de.cynomex.wfe.desktop.dao.ProjectDAO;
import de.cynomex.wfe.desktop.dao.ProtocolDAO;
import de.cynomex.wfe.desktop.dao.ProtocolNoteDAO;
import de.cynomex.wfe.desktop.dao.ProtocolPhotoDAO;
import de.cynomex.wfe.desktop.dao.ProtocolTypeDAO;
import de.cynomex.wfe.desktop.dao.SynchronisationDAO;
import de.cynomex.wfe.desktop.language.Translator;
import de.cynomex.wfe.desktop.model.Customer;
import de.cynomex.wfe.desktop.model.Project;
import de.cynomex.wfe.desktop.model.Protocol;
import de.cynomex.wfe.desktop.model.ProtocolNote;
import de.cynomex.wfe.desktop.model.ProtocolPhoto;
import de.cynomex.wfe.desktop.persistence.DatabaseManager;
import de.cynomex.wfe.desktop.synchronisation.SynchronisationData;
import de.cynomex.wfe.desktop.synchronisation.Synchronizable;
import de.cynomex.wfe.desktop.util.StorageUtil;
import de.cynomex.wfe.desktop.util.WFEProperties;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.TableView;

import javax.persistence.EntityManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Client desktop: deleting a synchronised customer removes its projects, protocols, their photo and
 * note rows, sync rows and protocol folders
 */
class DeleteCompleteCustomerTest {

	/**
	 * The path is relative to the working directory, and the file stays empty. Its presence alone
	 * must make the run a client one, as the isClientVersion assertion at the start of the test
	 * checks.
	 */
	private static final Path CLIENT_PROPERTIES = Path.of("properties", "client.properties");

	/**
	 * The file is written before the two CustomerListTest helpers run, so that anything they start
	 * already reads the client setting.
	 */
	@BeforeAll
	static void clientDataRoot() throws Exception {
		// before anything reads the settings, which happens once per JVM
		Files.writeString(CLIENT_PROPERTIES, "");
		CustomerListTest.newDataRootAnsweringOk();
		CustomerListTest.searchRetestAsAtStart();
	}

	@AfterAll
	static void archiveAgain() throws Exception {
		// deleteIfExists does not fail if the file is already gone.
		Files.deleteIfExists(CLIENT_PROPERTIES);
	}

	/**
	 * Makes one P002 protocol for the customer, with one photo row and one note row. A null
	 * project gives a protocol outside any project. It writes data.pd into the protocol's data
	 * directory so a folder exists to be deleted, and appends protocol, photo and note to synced.
	 * The uids use System.nanoTime() so the two calls in the test do not collide.
	 */
	static Protocol protocol(Customer customer, Project project, List<Synchronizable> synced) throws Exception {
		Protocol protocol = new Protocol();
		protocol.setType(new ProtocolTypeDAO().findActive("P002"));
		protocol.setCustomer(customer);
		protocol.setProject(project);
		protocol.setUid("protocol-" + System.nanoTime());
		new ProtocolDAO().create(protocol);
		ProtocolPhoto photo = new ProtocolPhoto();
		photo.setProtocol(protocol);
		photo.setUid("photo-" + System.nanoTime());
		new ProtocolPhotoDAO().create(photo);
		ProtocolNote note = new ProtocolNote();
		note.setProtocol(protocol);
		note.setUid("note-" + System.nanoTime());
		new ProtocolNoteDAO().create(note);
		// Placed after create, so the protocol has the id that names its data directory.
		Files.writeString(new File(StorageUtil.getProtocolDataDirectory(protocol.getId()), "data.pd").toPath(), "{}");
		synced.addAll(List.of(protocol, photo, note));
		return protocol;
	}

	/**
	 * The table text is concatenated as is, so it may carry a WHERE clause, as the
	 * SynchronisationData check does. The count comes back as some Number, hence intValue.
	 */
	static int count(String table) {
		EntityManager em = DatabaseManager.getInstance().getEntityManager();
		return ((Number) em.createNativeQuery("SELECT count(*) FROM " + table).getSingleResult()).intValue();
	}

	@Test
	void synchronisedCustomerIsDeletedCompletely() throws Exception {
		// Fails early if the empty client.properties did not switch on client mode, since the
		// expected alert below is the synced-customer message.
		assertTrue(WFEProperties.getInstance().isClientVersion());
		// as a synchronisation of an earlier session left them
		List<Synchronizable> synced = new ArrayList<>();
		Customer customer = new Customer();
		customer.setCustomerNumber("K1");
		customer.setName1("Vom Archiv");
		customer.setUid("customer-1");
		new CustomerDAO().create(customer);
		Project project = new Project();
		project.setCustomer(customer);
		project.setDescription("Halle");
		project.setUid("project-1");
		new ProjectDAO().create(project);
		Protocol inProject = protocol(customer, project, synced);
		Protocol loose = protocol(customer, null, synced);
		// Customer and project are added after both protocol calls, so synced holds 8 entities: 3
		// per protocol, then these two.
		synced.addAll(List.of(customer, project));
		List<SynchronisationData> syncRows = new ArrayList<>();
		// One row per entity, all under "archive", stored in a single call.
		synced.forEach(entity -> syncRows.add(SynchronisationData.init(entity, "archive")));
		new SynchronisationDAO().addSynchronisationData("archive", syncRows);
		// the next session reads them afresh
		DatabaseManager.getInstance().getEntityManager().getEntityManagerFactory().getCache().evictAll();
		// Clearing detaches the objects built above, so the controller works on freshly loaded
		// instances rather than on these.
		DatabaseManager.getInstance().getEntityManager().clear();

		CustomerListController list = CustomerListTest.openList();
		TableView<Customer> table = field(list, "customerTable");
		// Row 0 is the only customer; the selection and the handler call both run on the FX
		// thread.
		onFx(() -> {
			table.getSelectionModel().select(0);
			return call(list, "deleteCustomer");
		});

		// Exactly one alert is expected, the synced-customer text, and no question.
		assertEquals(List.of(Translator.getTranslation("deleteCustomerSynced.text")), TestSupport.alerts);
		// Rows of type Customer may remain in SynchronisationData; every other listed table must
		// be empty.
		for (String row : List.of("Customer", "Project", "Protocol", "ProtocolPhoto", "ProtocolNote", "SynchronisationData WHERE type <> 'Customer'")) {
			assertEquals(0, count(row), row);
		}
		// Each protocol folder is named "Protokoll_" plus its id, under the data directory; both
		// the project protocol and the loose one must be gone.
		assertFalse(new File(StorageUtil.getDataDirectory(), "Protokoll_" + inProject.getId()).exists());
		assertFalse(new File(StorageUtil.getDataDirectory(), "Protokoll_" + loose.getId()).exists());
		assertTrue(table.getItems().isEmpty());
	}
}

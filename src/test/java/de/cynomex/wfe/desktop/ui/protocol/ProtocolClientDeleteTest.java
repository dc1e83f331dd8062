/*
 * On the client desktop, the protocol list must refuse to delete a protocol that has a
 * synchronisation row, and a selection that contains one deletes nothing at all. Setup creates
 * client.properties first, then a fresh database and a customer through ProtocolScreensTest. The
 * test makes two P013 protocols, records only S-1 as synchronised, and deletes through the list's
 * handler on the FX thread.
 */
package de.cynomex.wfe.desktop.ui.protocol;

import static de.cynomex.wfe.desktop.TestSupport.onFx;
import static de.cynomex.wfe.desktop.ui.protocol.ProtocolScreensTest.click;
import static de.cynomex.wfe.desktop.ui.protocol.ProtocolScreensTest.numbers;
import static de.cynomex.wfe.desktop.ui.protocol.ProtocolScreensTest.protocol;
import static de.cynomex.wfe.desktop.ui.protocol.ProtocolScreensTest.select;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import de.cynomex.wfe.desktop.TestSupport;
import de.cynomex.wfe.desktop.dao.ProtocolDAO;
import de.cynomex.wfe.desktop.language.Translator;
import de.cynomex.wfe.desktop.model.Protocol;
import de.cynomex.wfe.desktop.persistence.DatabaseManager;
import de.cynomex.wfe.desktop.synchronisation.SynchronisationData;
import de.cynomex.wfe.desktop.ui.WFEApplication;

import java.io.File;
import java.util.List;

import javax.persistence.EntityManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The client desktop (./properties/client.properties exists) keeps protocols that were synchronised
 */
class ProtocolClientDeleteTest {

	/**
	 * The same working-directory file that DeleteCompleteCustomerTest writes.
	 */
	static final File CLIENT_PROPERTIES = new File("properties/client.properties");

	@BeforeAll
	static void clientDesktop() throws Exception {
		// before anything reads WFEProperties
		CLIENT_PROPERTIES.createNewFile();
		TestSupport.freshDatabase();
		ProtocolScreensTest.newCustomer();
	}

	@AfterAll
	static void archiveDesktop() {
		// delete returns false instead of throwing if the file is already gone.
		CLIENT_PROPERTIES.delete();
	}

	@Test
	void synchronisedProtocolIsNotDeleted() throws Exception {
		Protocol synced = protocol("P013", 1, "S-1", null);
		Protocol local = protocol("P013", 1, "S-2", null);
		EntityManager em = DatabaseManager.getInstance().getEntityManager();
		// The sync row for S-1 alone is persisted directly, in its own transaction.
		em.getTransaction().begin();
		em.persist(SynchronisationData.init(synced, "archiv"));
		em.getTransaction().commit();
		ProtocolListPartController part = onFx(() -> {
			WFEApplication list = ProtocolListPartController.newInstance(null, ProtocolScreensTest.customer, null);
			list.getController().startApplication();
			return (ProtocolListPartController) list.getController();
		});
		// With both selected, one alert refuses the whole delete, and the local S-2 survives as
		// well.
		select(part, "S-1", "S-2");
		onFx(() -> {
			click(part, "deleteProtocol");
			return null;
		});
		assertEquals(List.of(Translator.getTranslation("deleteProtocolNotPossibleSynced.text")), TestSupport.alerts);
		assertNotNull(new ProtocolDAO().findByUid(local.getUid()));

		// Now only the unsynchronised S-2 is selected; it is deleted. refreshTable(false) reloads
		// the rows, so the list shows S-1 alone.
		select(part, "S-2");
		onFx(() -> {
			click(part, "deleteProtocol");
			part.refreshTable(false);
			return null;
		});
		assertNull(new ProtocolDAO().findByUid(local.getUid()));
		assertEquals(List.of("S-1"), numbers(part));
	}
}

/*
 * Makes a fresh database look like version 2 by writing rows with native SQL and no uid, then
 * setting databaseVersion to '2'. UpdateInstallationService must then bring the database to
 * version 9, give each row a uid and leave a temporary backup archive.
 */
package de.cynomex.wfe.desktop.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.cynomex.wfe.desktop.TestSupport;
import de.cynomex.wfe.desktop.persistence.DatabaseManager;
import de.cynomex.wfe.desktop.updateservice.UpdateInstallationService;

import java.io.File;

import javax.persistence.EntityManager;

import org.junit.jupiter.api.Test;

class UpgradeTest {

	@Test
	void upgradeFromVersion2GivesUidlessRowsAUidAndEndsAtVersion9() throws Exception {
		TestSupport.freshDatabase();
		EntityManager em = DatabaseManager.getInstance().getEntityManager();
		em.getTransaction().begin();
		em.createNativeQuery("INSERT INTO Customer (name1, customerNumber) VALUES ('Alt GmbH', 'K1')").executeUpdate();
		em.createNativeQuery("INSERT INTO Project (description, customerId) SELECT 'Halle', id FROM Customer").executeUpdate();
		// The cross join with ProtocolType, limited to key P002, makes exactly one protocol for
		// the one customer.
		em.createNativeQuery("INSERT INTO Protocol (number, customerId, typeId) SELECT 'P-1', c.id, t.id FROM Customer c, ProtocolType t WHERE t.protocolKey = 'P002'").executeUpdate();
		em.createNativeQuery("UPDATE ProgramParameter SET value = '2' WHERE name = 'databaseVersion'").executeUpdate();
		em.getTransaction().commit();
		// Clears cached entities so nothing from these inserts stands in for what the service
		// writes.
		em.clear();

		UpdateInstallationService service = new UpdateInstallationService();
		service.run();

		assertTrue(service.isSuccessful());
		assertEquals("9", em.createNativeQuery("SELECT value FROM ProgramParameter WHERE name = 'databaseVersion'").getSingleResult());
		// getSingleResult also proves that each table still holds exactly one row.
		assertNotNull(em.createNativeQuery("SELECT uid FROM Customer").getSingleResult());
		assertNotNull(em.createNativeQuery("SELECT uid FROM Project").getSingleResult());
		assertNotNull(em.createNativeQuery("SELECT uid FROM Protocol").getSingleResult());
		// If ALLUSERSPROFILE is unset, File takes the child path alone, so the path is resolved
		// against the working directory.
		assertTrue(new File(System.getenv("ALLUSERSPROFILE"), "E-Protokolle/DatenbankTemp/tempBackup.zip").isFile());
	}
}

/*
 * Runs the DAOs while the test itself holds a transaction open on the shared entity manager. Each
 * test checks which exception a failing update, delete or mapping raises, and whether the
 * transaction is still active afterwards. All tests work on one fresh database and on this one
 * entity manager.
 */
package de.cynomex.wfe.desktop.dao;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.cynomex.wfe.desktop.TestSupport;
import de.cynomex.wfe.desktop.model.Customer;
import de.cynomex.wfe.desktop.model.ProgramParameter;
import de.cynomex.wfe.desktop.model.Protocol;
import de.cynomex.wfe.desktop.model.ProtocolType;
import de.cynomex.wfe.desktop.persistence.DatabaseManager;
import de.cynomex.wfe.desktop.synchronisation.UidMapping;

import java.util.List;
import java.util.function.Consumer;

import javax.persistence.EntityManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The DAOs inside a transaction that is already running, as the synchronisation calls them
 */
class DAOTransactionTest {

	/**
	 * The tests begin transactions and remove rows on this manager and expect the DAOs to act
	 * within them.
	 */
	private static EntityManager em;

	@BeforeAll
	static void newDataRoot() throws Exception {
		TestSupport.freshDatabase();
		em = DatabaseManager.getInstance().getEntityManager();
	}

	@Test
	void updatesOfARowRemovedInTheRunningTransactionReportTheMergeError() {
		Protocol protocol = newProtocol("K1");
		// Creates the row for the ProgramParameter case, found below by its key "probe".
		new ProgramParameterDAO().setValue("probe", "1");

		// Each call begins a new transaction, and JPA's begin fails while one is still active, so
		// the three calls pass only if each failed update ends the transaction it ran in.
		assertUpdateOfRemovedRowFails(Customer.class, protocol.getCustomer().getId(), new CustomerDAO()::update);
		assertUpdateOfRemovedRowFails(Protocol.class, protocol.getId(), new ProtocolDAO()::update);
		assertUpdateOfRemovedRowFails(ProgramParameter.class, "probe", new ProgramParameterDAO()::update);
	}

	@Test
	void deletingAProtocolLoadedBeforeTheSessionWasClearedReportsTheRemoveError() {
		Protocol protocol = newProtocol("K4");
		// Clearing detaches protocol, and JPA raises IllegalArgumentException when a detached
		// entity is removed.
		em.clear();
		assertThrows(IllegalArgumentException.class, () -> new ProtocolDAO().delete(protocol));
	}

	@Test
	void aDaoWhoseNestedCallFailedCommitsItsNextSave() {
		CustomerDAO dao = new CustomerDAO();
		Customer customer = newCustomer("K2");
		em.getTransaction().begin();
		em.remove(customer);
		assertThrows(RuntimeException.class, () -> dao.update(customer));

		Customer next = new Customer();
		next.setCustomerNumber("K3");
		// After the failure, create must start and commit its own transaction; the check that
		// follows proves that none is left open.
		dao.create(next);
		assertFalse(em.getTransaction().isActive());
	}

	@Test
	void aUidThatCannotBeMappedRollsBackTheTransaction() {
		assertThrows(Exception.class, () -> new SynchronisationDAO().mapUids(List.of(new UidMapping("unbekannt", "neu"))));
		// mapUids must roll back before its exception leaves it, so no transaction stays open.
		assertFalse(em.getTransaction().isActive());
	}

	private static <T> void assertUpdateOfRemovedRowFails(Class<T> type, Object id, Consumer<T> update) {
		T row = em.find(type, id);
		em.getTransaction().begin();
		em.remove(row);
		// JPA raises IllegalArgumentException when an entity removed in the same transaction is
		// merged.
		assertThrows(IllegalArgumentException.class, () -> update.accept(row));
	}

	private static Protocol newProtocol(String customerNumber) {
		Protocol protocol = new Protocol();
		protocol.setCustomer(newCustomer(customerNumber));
		// setMaxResults(1) keeps getSingleResult from failing on the several protocol types of a
		// fresh database.
		protocol.setType(em.createQuery("SELECT t FROM ProtocolType t", ProtocolType.class).setMaxResults(1).getSingleResult());
		new ProtocolDAO().create(protocol);
		return protocol;
	}

	private static Customer newCustomer(String number) {
		Customer customer = new Customer();
		customer.setCustomerNumber(number);
		new CustomerDAO().create(customer);
		return customer;
	}
}

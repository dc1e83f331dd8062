package de.cynomex.wfe.desktop.dao;

import de.cynomex.wfe.desktop.persistence.DatabaseManager;

import javax.persistence.EntityManager;

/**
 * Base for the DAOs; all calls share one EntityManager, which is fetched lazily from
 * DatabaseManager on first use and then kept.
 */
public class BasisDAO {

	private EntityManager entityManager;
	private boolean nestedTransaction = false;

	/**
	 * Transaktion starten (Nested Transactions beachten)
	 */
	public void beginTransaction() {
		// If a transaction is already active, this call only marks itself as nested. The matching
		// commit then just flushes and leaves the real commit to the outer caller. A mark left by a
		// nested call that failed before its commit is cleared first.
		nestedTransaction = false;
		if (!getEntityManager().getTransaction().isActive())
			getEntityManager().getTransaction().begin();
		else
			nestedTransaction = true;
	}

	/**
	 * Transaktion abschliessen (Nested Transaction beachten)
	 */
	public void commitTransaction() {
		if (!nestedTransaction)
			getEntityManager().getTransaction().commit();
		else
			getEntityManager().flush();

		nestedTransaction = false;
	}

	/**
	 * EntityManager zurückliefern
	 * 
	 * @return
	 */
	protected EntityManager getEntityManager() {
		if (entityManager == null) 
            entityManager = DatabaseManager.getInstance().getEntityManager();
        return entityManager;
	}

	/**
	 * Rollback durchführen
	 */
	public void rollbackTransaction() {
		getEntityManager().getTransaction().rollback();
	}

	/**
	 * Entity Manager setzen.
	 * 
	 * @param entityManager
	 */
	protected void setEntityManager(EntityManager entityManager) {
		this.entityManager = entityManager;
	}
}

/*
 * Stores program parameters keyed by a string, with each write in its own BasisDAO transaction.
 */
package de.cynomex.wfe.desktop.dao;

import de.cynomex.wfe.desktop.model.ProgramParameter;

public class ProgramParameterDAO extends BasisDAO {

	public ProgramParameter find(String key) {
		return getEntityManager().find(ProgramParameter.class, key);
	}

	public void persist(ProgramParameter parameter) {
		beginTransaction();

		try {
			getEntityManager().persist(parameter);
		} catch (Exception e) {
			rollbackTransaction();
			throw e;
		}

		commitTransaction();
	}

	public void update(ProgramParameter parameter) {
		beginTransaction();

		try {
			getEntityManager().merge(parameter);
		} catch (Exception e) {
			rollbackTransaction();
			throw e;
		}
		commitTransaction();
	}

	/**
	 * Creates or overwrites the parameter for key. An existing one comes back from find already
	 * managed, so persist leaves it as it is and the new value is written when the transaction
	 * commits.
	 */
	public void setValue(String key, String value) {
		ProgramParameter parameter = find(key);
		if (parameter == null) {
			parameter = new ProgramParameter();
		}

		parameter.setKey(key);
		parameter.setValue(value);
		persist(parameter);
	}

	public void delete(ProgramParameter parameter) {
		beginTransaction();
		try {
			getEntityManager().remove(parameter);
		} catch (Exception e) {
			rollbackTransaction();
			throw e;
		}
		commitTransaction();
	}
}

package de.cynomex.wfe.desktop.dao;

import de.cynomex.wfe.desktop.model.ProtocolType;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProtocolTypeDAO extends BasisDAO {

	private static final Logger logger = LoggerFactory
			.getLogger(ProtocolTypeDAO.class);
	
	public ProtocolTypeDAO(){
	}
	
	public ProtocolType find(Integer id){
		return getEntityManager().find(ProtocolType.class, id);
	}
    
	/**
	 * select the unique recordset within key and version
	 * @param protocolKey
	 * @param version
	 * @return
	 */
	public ProtocolType find(String protocolKey, Integer version){
		try {
			// Null when no row matches key and version. If several match, the first one returned
			// is used.
			Query query = getEntityManager()
					.createNativeQuery("SELECT p.* FROM ProtocolType P WHERE protocolKey = ? AND version = ?", ProtocolType.class);
			query.setParameter(1, protocolKey);
			query.setParameter(2, version);
			List<ProtocolType> result = query.getResultList();

			if (result.isEmpty()) {
				return null;
			} else {
				return result.get(0);
			}

		} catch (Exception e) {
			logger.error("readProtocolTypes", e);
			throw e;
		}
	}
	

	/**
	 * select the one and only active record with key
	 * @param protocolKey
	 * @return
	 */
	public ProtocolType findActive(String protocolKey){
		try {
			// Relies on at most one row per key having active = 1. With none, null is returned.
			Query query = getEntityManager()
					.createNativeQuery("SELECT p.* FROM ProtocolType P WHERE protocolKey = ? AND active = 1 ", ProtocolType.class);
			query.setParameter(1, protocolKey);
			List<ProtocolType> result = query.getResultList();

			if (result.isEmpty()) {
				return null;
			} else {
				return result.get(0); // return the one and only active record
			}

		} catch (Exception e) {
			logger.error("findActive", e);
			throw e;
		}
	}
	
	public List<ProtocolType> readProtocolTypes() {
		List<ProtocolType> result = new ArrayList<ProtocolType>();
		try {
			// Unlike the finders, a failure is only logged. The caller then gets an empty list,
			// the same as when no types exist.
			Query query = getEntityManager().createNamedQuery("ProtocolType.findAllTypes"); // read all protocol types defined in the database
			result = query.getResultList();  
		} catch (Exception e) {
			logger.error("readProtocolTypes", e);
		}
		return result;
	}
	
	
}

package de.cynomex.wfe.desktop.dao;

import de.cynomex.wfe.desktop.model.ProtocolNote;

import java.util.List;

import javax.persistence.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProtocolNoteDAO extends BasisDAO {

	private static final Logger logger = LoggerFactory
			.getLogger(ProtocolNoteDAO.class);
	
	public ProtocolNoteDAO(){
	}
	
	// ------- DML ------------------------------------------
	
	public void create(ProtocolNote protocolNote){
		// start transaction
		beginTransaction();
		// Commit happens only after persist succeeds. Any exception rolls the transaction back and
		// is rethrown unchanged.
		try {
			getEntityManager().persist(protocolNote);
		} catch(Exception e) {
			rollbackTransaction();
			throw e;
		}

		// success -> commit changes
		commitTransaction();
	}

	public void delete(ProtocolNote protocolNote){
		// start transaction
		beginTransaction();
		try {
			getEntityManager().remove(protocolNote);
		} catch(Exception e) {
			rollbackTransaction();
			throw e;
		}

		// success -> commit changes
		commitTransaction();
	}

	// ------ find methods

	public ProtocolNote find(Integer id){
		// Null when no note has this id.
		return getEntityManager().find(ProtocolNote.class, id);
	}

	/**
	 * find a protocolNote by uid.
	 * @param uid
	 * @return
	 */
	public ProtocolNote findByUid(String uid){
		try {
			// Returns null for no match. Otherwise it returns the first row, and without ORDER BY
			// that row is arbitrary if uids repeat.
			Query query = getEntityManager().createQuery("SELECT p FROM ProtocolNote p WHERE p.uid = :uid", ProtocolNote.class);
			query.setParameter("uid", uid);
			List<ProtocolNote> result = query.getResultList();
			if (result.size() <=0) {
				return null;
			} else {
				return result.get(0); 
			}

		} catch (Exception e) {
			logger.error("findByUid" ,e);
			throw e;
		}
	}
	
	// ------ synchronisation --------------------------------
	
	/**
	 * count protocolNotes, that are deleted oder updated after last registered synchronisation.
	 * The count of 0 means: no updates, insert or delete pending
	 * @param deviceId
	 * @param uid
	 * @return
	 */
	public boolean isChangedOrDeleted(String deviceId, String uid){
		try {
			// The type column holds the simple class name, here "ProtocolNote". The outer join
			// keeps sync records whose note was deleted locally (P.id IS NULL). Notes changed
			// after dateLastSynchronisation also count. A uid without any sync record for this
			// device gives 0, so false.
			String sql = 
					"SELECT count(*) FROM SynchronisationData S LEFT OUTER JOIN ProtocolNote P ON S.syncId = P.uid " +
					  "WHERE S.deviceId = ? AND S.type = ? AND S.syncId = ? AND ((P.id IS NULL) OR (P.dateOfUpdate > S.dateLastSynchronisation))";

			Query query = getEntityManager().createNativeQuery(sql);
			query.setParameter(1, deviceId);
			query.setParameter(2, ProtocolNote.class.getSimpleName());
			query.setParameter(3, uid);

			int result =  (int) query.getSingleResult();
			return (result > 0);	

		} catch (Exception e) {
			logger.error("testSyncCustomerPending" ,e);
			throw e;
		}
	}
	
	/**
	 * read protocolNotes in list, that are added after last synchronisation, 
	 * join table protocols with deviceID to realize business logic (here: protocol blongs to a deviceID)
	 * @param deviceId
	 * @return
	 */
	public List<ProtocolNote> searchAddedSyncProtocolNotes(String deviceId){
		List<ProtocolNote> result;
		try {
				// Notes count as added when their protocol belongs to the device through
				// ProtocolSyncView and no sync record of this type for the device holds their uid.
				// deviceId fills both parameter 1 and parameter 3.
				String sql = "SELECT p.* FROM ProtocolNote p"
						+ " JOIN ProtocolSyncView v ON p.protocolId = v.id AND v.deviceID = ? "
						+ "where p.uid NOT IN (SELECT syncId FROM wfe.SynchronisationData WHERE type = ? AND deviceId = ?)";

				Query query = getEntityManager().createNativeQuery(sql, ProtocolNote.class);
				query.setParameter(1, deviceId);
				query.setParameter(2, ProtocolNote.class.getSimpleName());
				query.setParameter(3, deviceId);	

				result = query.getResultList();

		} catch (Exception e) {
			logger.error("searchAddedSyncProtocolNotes" ,e);
			throw e;
		}
		return result;
	}
	
	/**
	 * read syncid from protocolNotes in string-list that are deleted
	 * @param deviceId
	 * @return
	 */
	public List<String> searchDeletedSyncProtocolNotes(String deviceId){
		
		List<String> result;
		try {
				// A sync record without a local note marks a deletion. Only the syncId strings are
				// returned.
				String sql = "SELECT S.syncid FROM SynchronisationData S LEFT OUTER JOIN ProtocolNote P ON (S.syncId = P.uid) " + 
				          " WHERE S.deviceId = ? AND S.type = ? AND P.uid is null";

				Query query = getEntityManager().createNativeQuery(sql);	

				query.setParameter(1, deviceId);
				query.setParameter(2, ProtocolNote.class.getSimpleName());
			
				result = query.getResultList();
		} catch (Exception e) {
			logger.error("searchDeletedSyncProtocols" ,e);
			throw e;
		}
		return result;
	}

	/**
	 * read protocolNotes in list, that are updated after last synchronisation
	 * @param deviceId
	 * @return
	 */
	public List<ProtocolNote> searchUpdatedSyncProtocolNotes(String deviceId){
		
		List<ProtocolNote> result;
		try {
				// Only notes that already have a sync record are joined, so new notes are left to
				// searchAddedSyncProtocolNotes. forceupdate = true returns a note regardless of
				// its dateOfUpdate.
				String sql = "SELECT p.* FROM ProtocolNote P"
						+ " JOIN SynchronisationData s ON p.uid = s.syncid"
						+ " WHERE S.deviceId = ? AND type = ? AND (P.dateOfUpdate > S.dateLastSynchronisation OR S.forceupdate = ?)";

				Query query = getEntityManager().createNativeQuery(sql, ProtocolNote.class);	

				query.setParameter(1, deviceId);
				query.setParameter(2, ProtocolNote.class.getSimpleName());
				query.setParameter(3, true);
			
				result = query.getResultList();
				
		} catch (Exception e) {
			logger.error("searchUpdatedSyncProtocols" ,e);
			throw e;
		}
		return result;
	}

	
	
	// ------ update/merge methods

	public void update(ProtocolNote protocolNote){
		// start transaction
		beginTransaction();
		try {
			// The managed copy returned by merge is not kept; a detached argument stays detached.
			getEntityManager().merge(protocolNote);
		} catch(Exception e) {
			rollbackTransaction();
			throw e;
		}

		// success -> commit changes
		commitTransaction();
	}

}

package de.cynomex.wfe.desktop.dao;

import de.cynomex.wfe.desktop.model.ProtocolFileAttachment;
import de.cynomex.wfe.desktop.util.StorageUtil;

import java.io.File;
import java.util.List;

import javax.persistence.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProtocolFileAttachmentDAO extends BasisDAO {
	
	private static final Logger logger = LoggerFactory
			.getLogger(ProtocolFileAttachmentDAO.class);

	
	public ProtocolFileAttachmentDAO(){
	}
	
	// ------- DML ------------------------------------------
	
	public void create(ProtocolFileAttachment protocolFileAttachment){
		// start transaction
		beginTransaction();
		// On failure the transaction is rolled back and the exception rethrown. Commit runs only
		// after persist succeeded. Rethrowing e as Exception needs no throws clause because the
		// try block throws only unchecked exceptions.
		try {
			getEntityManager().persist(protocolFileAttachment);
		} catch(Exception e) {
			rollbackTransaction();
			throw e;
		}

		// success -> commit changes
		commitTransaction();
	}

	public void delete(ProtocolFileAttachment protocolFileAttachment){
		// start transaction
		beginTransaction();
		try {
			// The stored file is located through StorageUtil.getProtocolPhotoFile from the owning
			// protocol's id and the file name, so getProtocol() must not be null.
			File attachmentFile = StorageUtil.getProtocolPhotoFile
					(protocolFileAttachment.getProtocol().getId(), protocolFileAttachment.getFileName());
			if ((attachmentFile != null) && attachmentFile.exists()){
				attachmentFile.delete(); // delete file from storage
			}
			getEntityManager().remove(protocolFileAttachment);
		} catch(Exception e) {
			rollbackTransaction();
			throw e;
		}

		// success -> commit changes
		commitTransaction();
	}

	// ------ find methods

	public ProtocolFileAttachment find(Integer id){
		// Null when no row has this id.
		return getEntityManager().find(ProtocolFileAttachment.class, id);
	}

	/**
	 * find a protocolFileAttachment by uid.
	 * @param uid
	 * @return
	 */
	public ProtocolFileAttachment findByUid(String uid){
		try {
			// Returns the first match, or null when there is none. The query has no ORDER BY, so
			// if a uid occurs more than once, which row comes back is not defined.
			Query query = getEntityManager().createQuery("SELECT p FROM ProtocolFileAttachment p WHERE p.uid = :uid", ProtocolFileAttachment.class);
			query.setParameter("uid", uid);
			List<ProtocolFileAttachment> result = query.getResultList();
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
	 * count protocolFileAttachments, that are deleted oder updated after last registered synchronisation.
	 * The count of 0 means: no updates, insert or delete pending
	 * @param deviceId
	 * @param uid
	 * @return
	 */
	public boolean isChangedOrDeleted(String deviceId, String uid){
		try {
			// Counts only sync records of this device whose type is the simple class name, here
			// "ProtocolFileAttachment", and whose syncId is this uid. The outer join keeps a
			// record whose local row is gone (P.id IS NULL). A row changed after
			// dateLastSynchronisation also counts. With no sync record for the uid the count is 0,
			// so the result is false.
			String sql = 
					"SELECT count(*) FROM SynchronisationData S LEFT OUTER JOIN ProtocolFileAttachment P ON S.syncId = P.uid " +
					  "WHERE S.deviceId = ? AND S.type = ? AND S.syncId = ? AND ((P.id IS NULL) OR (P.dateOfUpdate > S.dateLastSynchronisation))";

			Query query = getEntityManager().createNativeQuery(sql);
			query.setParameter(1, deviceId);
			query.setParameter(2, ProtocolFileAttachment.class.getSimpleName());
			query.setParameter(3, uid);

			int result =  (int) query.getSingleResult();
			return (result > 0);	

		} catch (Exception e) {
			logger.error("testSyncCustomerPending" ,e);
			throw e;
		}
	}
	
	/**
	 * read protocolFileAttachments in list, that are added after last synchronisation, 
	 * join table protocols with deviceID to realize business logic (here: protocol blongs to a deviceID)
	 * @param deviceId
	 * @return
	 */
	public List<ProtocolFileAttachment> searchAddedSyncProtocolFileAttachments(String deviceId){
		List<ProtocolFileAttachment> result;
		try {
				// ProtocolSyncView limits the rows to protocols of this device. A row counts as
				// added as long as no sync record of this type for the device carries its uid.
				// deviceId is bound twice, as parameters 1 and 3.
				String sql = "SELECT p.* FROM ProtocolFileAttachment p"
						+ " JOIN ProtocolSyncView v ON p.protocolId = v.id AND v.deviceID = ? "
						+ "where p.uid NOT IN (SELECT syncId FROM wfe.SynchronisationData WHERE type = ? AND deviceId = ?)";

				Query query = getEntityManager().createNativeQuery(sql, ProtocolFileAttachment.class);
				query.setParameter(1, deviceId);
				query.setParameter(2, ProtocolFileAttachment.class.getSimpleName());
				query.setParameter(3, deviceId);	

				result = query.getResultList();

		} catch (Exception e) {
			logger.error("searchAddedSyncProtocolFileAttachments" ,e);
			throw e;
		}
		return result;
	}
	
	/**
	 * read syncid from protocolFileAttachments in string-list that are deleted
	 * @param deviceId
	 * @return
	 */
	public List<String> searchDeletedSyncProtocolFileAttachments(String deviceId){
		
		List<String> result;
		try {
				// Sync records with no matching local row are the deletions. Only their syncIds
				// are returned, because the entities no longer exist.
				String sql = "SELECT S.syncid FROM SynchronisationData S LEFT OUTER JOIN ProtocolFileAttachment P ON (S.syncId = P.uid) " + 
				          " WHERE S.deviceId = ? AND S.type = ? AND P.uid is null";

				Query query = getEntityManager().createNativeQuery(sql);	

				query.setParameter(1, deviceId);
				query.setParameter(2, ProtocolFileAttachment.class.getSimpleName());
			
				result = query.getResultList();
		} catch (Exception e) {
			logger.error("searchDeletedSyncProtocols" ,e);
			throw e;
		}
		return result;
	}

	/**
	 * read protocolFileAttachments in list, that are updated after last synchronisation
	 * @param deviceId
	 * @return
	 */
	public List<ProtocolFileAttachment> searchUpdatedSyncProtocolFileAttachments(String deviceId){
		
		List<ProtocolFileAttachment> result;
		try {
				// The inner join covers only rows already synchronised to the device; rows never
				// synchronised are returned by searchAddedSyncProtocolFileAttachments instead. A
				// record with forceupdate set is returned even without a newer dateOfUpdate.
				String sql = "SELECT p.* FROM ProtocolFileAttachment P"
						+ " JOIN SynchronisationData s ON p.uid = s.syncid"
						+ " WHERE S.deviceId = ? AND type = ? AND (P.dateOfUpdate > S.dateLastSynchronisation OR S.forceupdate = ?)";

				Query query = getEntityManager().createNativeQuery(sql, ProtocolFileAttachment.class);	

				query.setParameter(1, deviceId);
				query.setParameter(2, ProtocolFileAttachment.class.getSimpleName());
				query.setParameter(3, true);
			
				result = query.getResultList();
				
		} catch (Exception e) {
			logger.error("searchUpdatedSyncProtocols" ,e);
			throw e;
		}
		return result;
	}
	
	// ------ update/merge methods

	public void update(ProtocolFileAttachment protocolFileAttachment){
		// start transaction
		beginTransaction();
		try {
			// merge returns the managed instance, which is discarded here. A detached argument
			// does not become managed.
			getEntityManager().merge(protocolFileAttachment);
		} catch(Exception e) {
			rollbackTransaction();
			throw e;
		}

		// success -> commit changes
		commitTransaction();
	}
	
	
}

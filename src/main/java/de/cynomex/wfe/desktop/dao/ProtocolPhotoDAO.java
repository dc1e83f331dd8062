package de.cynomex.wfe.desktop.dao;

import de.cynomex.wfe.desktop.model.ProtocolPhoto;
import de.cynomex.wfe.desktop.util.StorageUtil;

import java.io.File;
import java.util.List;

import javax.persistence.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProtocolPhotoDAO extends BasisDAO {

	private static final Logger logger = LoggerFactory
			.getLogger(ProtocolPhotoDAO.class);

	public ProtocolPhotoDAO() {
	}

	// ------- DML ------------------------------------------
	
	public void create(ProtocolPhoto protocolPhoto) {
		// start transaction
		this.beginTransaction();
		// Rollback and rethrow on any exception. Commit runs only after persist succeeded.
		try {
			this.getEntityManager().persist(protocolPhoto);
			
		} catch (Exception e) {
			this.rollbackTransaction();
			throw e;
		}
		// success -> commit changes
		this.commitTransaction();
	}

	public void delete(ProtocolPhoto protocolPhoto) {
		// start transaction
		this.beginTransaction();
		try {
			// The file is resolved from the owning protocol's id and the file name, so
			// getProtocol() must not be null. The file is deleted before the entity is removed.
			File photo = StorageUtil.getProtocolPhotoFile
					(protocolPhoto.getProtocol().getId(), protocolPhoto.getFileName());
			if ((photo != null) && photo.exists()){
				photo.delete(); // delete file from storage
			}
			this.getEntityManager().remove(protocolPhoto);
		} catch (Exception e) {
			this.rollbackTransaction();
			throw e;
		}
		// success -> commit changes
		this.commitTransaction();
	}

	public ProtocolPhoto find(Integer id) {
		// Null when no photo has this id.
		return this.getEntityManager().find(ProtocolPhoto.class, id);
	}


	/**
	 * find a protocolPhoto by uid.
	 * @param uid
	 * @return
	 */
	public ProtocolPhoto findByUid(String uid) {
		try {
			// Returns null when nothing matches. Otherwise it returns the first row, which is
			// arbitrary if a uid occurs more than once.
			Query query = getEntityManager().createQuery("SELECT p FROM ProtocolPhoto p WHERE p.uid = :uid", ProtocolPhoto.class);
			query.setParameter("uid", uid);
			List<ProtocolPhoto> result = query.getResultList();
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
	 * count protocolPhotos, that are deleted oder updated after last registered synchronisation.
	 * The count of 0 means: no updates, insert or delete pending
	 * @param deviceId
	 * @param uid
	 * @return
	 */
	public boolean isChangedOrDeleted(String deviceId, String uid){
		try {
			// The type column holds the simple class name, here "ProtocolPhoto". Through the outer
			// join, a sync record whose photo row is gone (P.id IS NULL) counts, as does a photo
			// updated after dateLastSynchronisation. No sync record for the uid on this device
			// means 0 and false.
			String sql = 
					"SELECT count(*) FROM SynchronisationData S LEFT OUTER JOIN ProtocolPhoto P ON S.syncId = P.uid " +
					  "WHERE S.deviceId = ? AND S.type = ? AND S.syncId = ? AND ((P.id IS NULL) OR (P.dateOfUpdate > S.dateLastSynchronisation))";

			Query query = getEntityManager().createNativeQuery(sql);
			query.setParameter(1, deviceId);
			query.setParameter(2, ProtocolPhoto.class.getSimpleName());
			query.setParameter(3, uid);

			int result =  (int) query.getSingleResult();
			return (result > 0);	

		} catch (Exception e) {
			logger.error("testSyncCustomerPending" ,e);
			throw e;
		}
	}
	
	
	/**
	 * read protocolPhotos in list, that are added after last synchronisation, 
	 * join table protocols with deviceID to realize business logic (here: protocol blongs to a deviceID)
	 * @param deviceId
	 * @return
	 */
	public List<ProtocolPhoto> searchAddedSyncProtocolPhotos(String deviceId){
		List<ProtocolPhoto> result;
		try {
				// A photo is added for the device when its protocol appears in ProtocolSyncView
				// for that device and its uid is absent from the device's sync records of this
				// type. deviceId is bound as parameters 1 and 3.
				String sql = "SELECT p.* FROM ProtocolPhoto p"
						+ " JOIN ProtocolSyncView v ON p.protocolId = v.id AND v.deviceID = ? "
						+ "where p.uid NOT IN (SELECT syncId FROM wfe.SynchronisationData WHERE type = ? AND deviceId = ?)";

				Query query = getEntityManager().createNativeQuery(sql, ProtocolPhoto.class);
				query.setParameter(1, deviceId);
				query.setParameter(2, ProtocolPhoto.class.getSimpleName());
				query.setParameter(3, deviceId);	

				result = query.getResultList();

		} catch (Exception e) {
			logger.error("searchAddedSyncProtocolPhotos" ,e);
			throw e;
		}
		return result;
	}
	
	/**
	 * read syncid from protocolPhotos in string-list that are deleted
	 * @param deviceId
	 * @return
	 */
	public List<String> searchDeletedSyncProtocolPhotos(String deviceId){
		
		List<String> result;
		try {
				// Sync records left without a local photo are the deletions. Only their syncIds
				// are returned.
				String sql = "SELECT S.syncid FROM SynchronisationData S LEFT OUTER JOIN ProtocolPhoto P ON (S.syncId = P.uid) " + 
				          " WHERE S.deviceId = ? AND S.type = ? AND P.uid is null";

				Query query = getEntityManager().createNativeQuery(sql);	

				query.setParameter(1, deviceId);
				query.setParameter(2, ProtocolPhoto.class.getSimpleName());
			
				result = query.getResultList();
		} catch (Exception e) {
			logger.error("searchDeletedSyncProtocols" ,e);
			throw e;
		}
		return result;
	}

	/**
	 * read protocolPhotos in list, that are updated after last synchronisation
	 * @param deviceId
	 * @return
	 */
	public List<ProtocolPhoto> searchUpdatedSyncProtocolPhotos(String deviceId){
		
		List<ProtocolPhoto> result;
		try {
				// The inner join restricts this to photos already synchronised. New ones come from
				// searchAddedSyncProtocolPhotos. forceupdate = true includes a photo even if its
				// dateOfUpdate is not newer.
				String sql = "SELECT p.* FROM ProtocolPhoto P"
						+ " JOIN SynchronisationData s ON p.uid = s.syncid"
						+ " WHERE S.deviceId = ? AND type = ? AND (P.dateOfUpdate > S.dateLastSynchronisation OR S.forceupdate = ?)";

				Query query = getEntityManager().createNativeQuery(sql, ProtocolPhoto.class);	

				query.setParameter(1, deviceId);
				query.setParameter(2, ProtocolPhoto.class.getSimpleName());
				query.setParameter(3, true);
			
				result = query.getResultList();
				
		} catch (Exception e) {
			logger.error("searchUpdatedSyncProtocols" ,e);
			throw e;
		}
		return result;
	}


	
	
	// ------ update/merge methods

	public void update(ProtocolPhoto protocolPhoto) {
		// start transaction
		this.beginTransaction();
		try {
			// merge returns the managed instance, which is not used here.
			this.getEntityManager().merge(protocolPhoto);
		} catch (Exception e) {
			this.rollbackTransaction();
			throw e;
		}
		// success -> commit changes
		this.commitTransaction();
	}
	
}

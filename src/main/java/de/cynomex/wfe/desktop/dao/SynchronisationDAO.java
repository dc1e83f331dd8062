/*
 * Records in the database what has been synchronised with which device. SynchronisationData rows
 * are keyed by device id and sync id. DeviceSynchronisationInformation rows queue customer
 * artifacts for a device, and a null device id marks a request still waiting for any device.
 * DeviceInitialSyncInformation holds a per-device initial-sync flag. Most methods begin a BasisDAO
 * transaction, run JPQL or native statements, commit, and on an exception roll back and rethrow.
 * addInformation chains the add and update methods.
 */
package de.cynomex.wfe.desktop.dao;

import de.cynomex.wfe.desktop.model.Customer;
import de.cynomex.wfe.desktop.model.Project;
import de.cynomex.wfe.desktop.synchronisation.DeviceInitialSyncInformation;
import de.cynomex.wfe.desktop.synchronisation.DeviceSynchronisationInformation;
import de.cynomex.wfe.desktop.synchronisation.SynchronisationData;
import de.cynomex.wfe.desktop.synchronisation.SynchronisationEntity;
import de.cynomex.wfe.desktop.synchronisation.SynchronisationExchangeObject;
import de.cynomex.wfe.desktop.synchronisation.Synchronizable;
import de.cynomex.wfe.desktop.synchronisation.UidMapping;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.persistence.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SynchronisationDAO extends BasisDAO {

	private static final Logger logger = LoggerFactory.getLogger(SynchronisationDAO.class);

	/**
	 * Persists the entries in one transaction, so a failing persist rolls back every earlier entry
	 * and rethrows, and nothing is committed partly.
	 */
	public <T extends Synchronizable> void addSynchronisationData(String deviceId, List<SynchronisationData> added) {

		beginTransaction();
		for (SynchronisationData synchronisationData : added) {
			try {
				getEntityManager().persist(synchronisationData);
			} catch (Exception e) {
				rollbackTransaction();
				throw e;
			}
		}
		commitTransaction();
	}

	public <T extends Synchronizable> void updateSynchronisationData(String deviceId, List<String> updatedUids) {

		beginTransaction();

		try {
			for (String uid : updatedUids) {

				// For each uid, stamps this device's row with the current time and clears
				// forceUpdate. An empty list commits without changes, and a uid with no row
				// updates nothing without error.
				Query query = getEntityManager().createNativeQuery(
						"UPDATE SynchronisationData SET dateLastSynchronisation = ?, forceUpdate = ? WHERE deviceId = ? AND syncId = ? ");

				query.setParameter(1, new Timestamp(new Date().getTime()));
				query.setParameter(2, false);
				query.setParameter(3, deviceId);
				query.setParameter(4, uid);

				query.executeUpdate();
			}
			commitTransaction();

		} catch (Exception e) {
			rollbackTransaction();
			throw e;
		}
	}

	/**
	 * Replaces client-made customer uids with server uids in Customer and in the Customer-typed
	 * SynchronisationData rows, all in one transaction.
	 */
	public void mapUids(List<UidMapping> uidMappings) throws Exception {

		beginTransaction();

		for (UidMapping uidMapping : uidMappings) {

			String customerUpdateQueryString = "UPDATE Customer C SET C.uid = :new_uid WHERE C.uid = :old_uid";
			Query customerUpdateQuery = getEntityManager().createQuery(customerUpdateQueryString);

			customerUpdateQuery.setParameter("new_uid", uidMapping.getServerUid());
			customerUpdateQuery.setParameter("old_uid", uidMapping.getClientUid());

			int updated = customerUpdateQuery.executeUpdate();

			String syncInfoUpdateQueryString = "UPDATE SynchronisationData S SET S.syncId = :new_syncid WHERE S.syncId = :old_syncid AND S.type = 'Customer'";
			Query syncInfoUpdateQuery = getEntityManager().createQuery(syncInfoUpdateQueryString);

			syncInfoUpdateQuery.setParameter("new_syncid", uidMapping.getServerUid());
			syncInfoUpdateQuery.setParameter("old_syncid", uidMapping.getClientUid());

			updated += syncInfoUpdateQuery.executeUpdate();

			// The count covers both statements. For example, 1 customer row plus 0 sync rows gives
			// 1, which rolls back this mapping and every earlier one. A customer row and one sync
			// row give 2 and pass, and so would 0 customer rows with 2 sync rows.
			if (updated < 2) {
				rollbackTransaction();
				throw new Exception("SyncException: uid could not be mapped: " + uidMapping);
			}
		}

		commitTransaction();

	}

	/**
	 * Creates the record when find returns null, otherwise reuses it. This method opens no
	 * transaction itself before merging.
	 */
	public void updateDeviceInitialsyncInformation(String deviceId, boolean isInitialSync) {
		DeviceInitialSyncInformation deviceSyncInformation = findDeviceInitialsyncInformation(deviceId);

		if (deviceSyncInformation == null) {
			deviceSyncInformation = new DeviceInitialSyncInformation();
		}
		deviceSyncInformation.setDeviceId(deviceId);
		deviceSyncInformation.setInitialSync(isInitialSync);
		
		getEntityManager().merge(deviceSyncInformation);
	}

	public void cleanUpWaitingRequests(String deviceId) {
		try {
			beginTransaction();

			// Drops waiting requests (null device) for artifacts already queued for this device,
			// so such an artifact is not also left waiting.
			String sql = "DELETE FROM DeviceSynchronisationInformation D WHERE D.deviceId IS NULL AND D.artifactUid IN (SELECT S.artifactUid FROM DeviceSynchronisationInformation S WHERE S.deviceId = :deviceId)";

			Query query = getEntityManager().createQuery(sql);

			query.setParameter("deviceId", deviceId);

			query.executeUpdate();

			commitTransaction();

		} catch (Exception e) {
			rollbackTransaction();
			logger.error("deleteWaitingSyncRequests", e);
			throw e;
		}
	}

	public void clearDeviceInitialsyncInformation() {
		try {
			beginTransaction();

			// Sets the flag to true for every device record, not only one.
			String sql = "UPDATE DeviceInitialSyncInformation D SET D.initialSync = :initialsync ";

			Query query = getEntityManager().createQuery(sql);

			query.setParameter("initialsync", true);

			query.executeUpdate();

			commitTransaction();

		} catch (Exception e) {
			rollbackTransaction();
			logger.error("clearDeviceInitialsyncInformation", e);
			throw e;
		}
	}

	/**
	 * Deletes the uids' rows for this device only.
	 */
	public void deleteSynchronisationDataForOneDevice(String deviceId, List<String> deletedUids) {
		deleteSynchronisationData(deviceId, deletedUids);
	}

	/**
	 * A null device id deletes the uids' rows for every device.
	 */
	public void deleteSynchronisationData(List<String> deletedUids) {
		deleteSynchronisationData(null, deletedUids);
	}

	private void deleteSynchronisationData(String deviceId, List<String> deletedUids) {
		try {
			beginTransaction();

			String where = "";

			// With a device id the SQL reads "where  deviceId = ? AND  syncId = ?"; without one
			// only syncId is matched.
			if (deviceId != null) {
				where = " deviceId = ? AND ";
			}

			for (String uid : deletedUids) {
				String sql = "DELETE FROM SynchronisationData where " + where + " syncId = ?";

				Query query = getEntityManager().createNativeQuery(sql);

				// parameter positions start anew for every query
				int i = 1;

				if (deviceId != null) {
					query.setParameter(i++, deviceId);
				}

				// i is 2 when a device id was bound, otherwise 1, matching the placeholder count.
				query.setParameter(i, uid);

				query.executeUpdate();
			}

			commitTransaction();

		} catch (Exception e) {
			rollbackTransaction();
			logger.error("deleteWaitingSyncRequests", e);
			throw e;
		}
	}

	/**
	 * Removes every waiting request not yet assigned to a device.
	 */
	public void deleteWaitingSyncRequests() {
		try {
			beginTransaction();

			String sql = "DELETE FROM DeviceSynchronisationInformation D WHERE D.deviceId IS NULL";

			Query query = getEntityManager().createQuery(sql);

			query.executeUpdate();

			commitTransaction();

		} catch (Exception e) {
			rollbackTransaction();
			logger.error("deleteWaitingSyncRequests", e);
			throw e;
		}
	}

	/**
	 * Looks up by primary key device id; find returns null when no record exists.
	 */
	public DeviceInitialSyncInformation findDeviceInitialsyncInformation(String deviceId) {
		return getEntityManager().find(DeviceInitialSyncInformation.class, deviceId);
	}

	public boolean isEntitySynchronized(Class<?> entityClass, String uid) {
		try {

			String sql = "SELECT count(*) FROM SynchronisationData S WHERE type = ? AND syncId = ?";

			// The type column holds the simple class name, e.g. "Customer", the same literal
			// mapUids filters on.
			Query query = getEntityManager().createNativeQuery(sql);
			query.setParameter(1, entityClass.getSimpleName());
			query.setParameter(2, uid);
			
			int count = (Integer) query.getSingleResult();
			return count > 0;

		} catch (Exception e) {
			logger.error("searchAddedCustomers", e);
			throw e;
		}
	}

	/**
	 * Runs as two separate transactions. If the update of changed entries fails, the added entries
	 * stay committed.
	 */
	public <T extends Synchronizable> void addInformation(final String deviceId, final SynchronisationExchangeObject<T> synclist) {
		List<SynchronisationData> added = new ArrayList<>();
		for (SynchronisationEntity<T> entry : synclist.getAdded()) {
			added.add(SynchronisationData.init(entry.getEntity(), deviceId));
		}
		addSynchronisationData(deviceId, added);

		List<String> changed = new ArrayList<String>();
		for (SynchronisationEntity<T> entry : synclist.getChanged()) {
			changed.add(entry.getEntity().getUid());
		}
		updateSynchronisationData(deviceId, changed);
	}

	public void addWaitingSyncRequestForCustomer(Customer customer) {

		beginTransaction();

		// A null device id marks the request as waiting. updateWaitingSyncRequests later assigns
		// it, and deleteWaitingSyncRequests discards it.
		DeviceSynchronisationInformation syncInfo = new DeviceSynchronisationInformation();
		syncInfo.setArtifactUid(customer.getUid());
		syncInfo.setDeviceId(null);
		syncInfo.setType(customer.getSyncType());

		try {
			getEntityManager().persist(syncInfo);

		} catch (Exception e) {

			logger.error("addWaitingSyncRequestForCustomer", e);

			rollbackTransaction();
			throw e;
		}

		commitTransaction();
	}

	public void addClientSyncRequestForCustomers(String deviceId) {
		beginTransaction();
		// clear synchronizationInformation

		// delete
		String sqlDelete = "DELETE FROM DeviceSynchronisationInformation";
		// The delete removes rows for all devices, including waiting ones, not only this device's
		// rows.
		Query queryDelete = getEntityManager().createQuery(sqlDelete);

		queryDelete.executeUpdate();

		// insert; quotes in the device id are escaped for the SQL literal
		String sqlInsert = "INSERT INTO DeviceSynchronisationInformation (SELECT id, uid as artifactuid, '"
				+ String.valueOf(deviceId).replace("'", "''")
				+ "' as deviceId, 'Customer' as type from Customer)";

		// Inserts one row per customer for this device, copying id and uid. String.valueOf turns a
		// null device id into the text "null", not SQL NULL.
		Query queryInsert = getEntityManager().createNativeQuery(sqlInsert);

		queryInsert.executeUpdate();

		commitTransaction();
	}

	/**
	 * Removes this device's SynchronisationData for the customer, its projects and its protocols,
	 * plus the customer's queue row, in one transaction.
	 */
	public void clearCustomerSynchronisationInformation(String deviceId, Customer customer) {

		beginTransaction();

		try {

			// first delete SynchronisationData information for client
			// second delete DeviceSynchronisationInformation

			// delete SynchronisationData for:
			// - Customer
			String sql = "DELETE FROM SynchronisationData WHERE syncId = ? AND deviceId = ?";

			Query query = getEntityManager().createNativeQuery(sql);

			query.setParameter(1, customer.getUid());
			query.setParameter(2, deviceId);

			query.executeUpdate();

			// DeviceSynchronisationInformation for Customer
			sql = "DELETE FROM DeviceSynchronisationInformation WHERE artifactUid = ? AND deviceId = ?";

			query = getEntityManager().createNativeQuery(sql);

			query.setParameter(1, customer.getUid());
			query.setParameter(2, deviceId);

			query.executeUpdate();

			// SynchronisationData for:
			// - Projects
			for (Project project : customer.getProjects()) {
				sql = "DELETE FROM SynchronisationData WHERE syncId = ? AND deviceId = ?";

				query = getEntityManager().createNativeQuery(sql);

				query.setParameter(1, project.getUid());
				query.setParameter(2, deviceId);

				query.executeUpdate();
			}

			// get protocols for Customer
			sql = "SELECT p.uid FROM Protocol p where p.customerId = ?";

			// Protocols are found by the customer's database id, while the sync rows are matched
			// by each protocol's uid.
			query = getEntityManager().createNativeQuery(sql);

			query.setParameter(1, customer.getId());

			// The unchecked result is iterated as String uids.
			List<String> protocolUids = query.getResultList();

			// - Protocols
			for (String protocolUid : protocolUids) {

				sql = "DELETE FROM SynchronisationData where syncId = ? AND deviceId = ?";

				query = getEntityManager().createNativeQuery(sql);

				query.setParameter(1, protocolUid);
				query.setParameter(2, deviceId);

				query.executeUpdate();
			}
		} catch (Exception e) {
			rollbackTransaction();
			throw e;
		}

		commitTransaction();
	}

	/**
	 * Deletes every SynchronisationData row of the device, so no entity counts as synchronised for
	 * it any more.
	 */
	public void resetSyncInformation(String deviceId) {

		beginTransaction();

		try {

			String sql = "DELETE FROM SynchronisationData WHERE deviceId = :deviceId";

			Query query = getEntityManager().createQuery(sql);

			query.setParameter("deviceId", deviceId);

			query.executeUpdate();

			commitTransaction();

		} catch (Exception e) {
			rollbackTransaction();
			throw e;
		}
	}

	public void updateWaitingSyncRequests(String deviceId) {

		try {
			beginTransaction();

			// Hands all waiting requests to the calling device, whichever device created them.
			String sql = "UPDATE DeviceSynchronisationInformation SET deviceId = ? WHERE deviceId IS NULL";

			Query query = getEntityManager().createNativeQuery(sql);

			query.setParameter(1, deviceId);

			query.executeUpdate();

			commitTransaction();

		} catch (Exception e) {
			rollbackTransaction();
			logger.error("deleteWaitingSyncRequests", e);
			throw e;
		}

	}

}

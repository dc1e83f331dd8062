/*
 * Reads and writes Customer entities through the EntityManager supplied by BasisDAO and answers
 * the queries a per-device synchronisation needs. Each write wraps its EntityManager calls in
 * beginTransaction and commitTransaction; if a call throws, the transaction is rolled back and the
 * exception rethrown. Synchronisation queries match Customer rows with SynchronisationData rows by
 * device id, the type string "Customer" taken from the class's simple name, and the customer uid
 * stored as syncId. Lookups by uid or customer number return the first match or null.
 */
package de.cynomex.wfe.desktop.dao;

import de.cynomex.wfe.desktop.model.Customer;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomerDAO extends BasisDAO {

    private static final Logger logger = LoggerFactory.getLogger(CustomerDAO.class);

    /**
     * Persists a new customer. When a transaction is already active, BasisDAO treats this call as
     * nested, so commit only flushes and the outer caller commits; a failure still rolls back the
     * whole active transaction, including the outer caller's work.
     */
    public void create(Customer customer) {
        beginTransaction();
        try {
            getEntityManager().persist(customer);
        } catch (Exception e) {
            rollbackTransaction();
            throw e;
        }
        commitTransaction();
    }

    public void delete(Customer customer) {
        beginTransaction();
        try {
            getEntityManager().remove(customer);
        } catch (Exception e) {
            rollbackTransaction();
            throw e;
        }
        commitTransaction();
    }

    /**
     * The uid lookup and the removal run in the same transaction and persistence context.
     */
    public void deleteByUid(String uid) {
        beginTransaction();
        try {
            getEntityManager().remove(findByUid(uid));
        } catch (Exception e) {
            rollbackTransaction();
            throw e;
        }
        commitTransaction();

    }

    /**
     * Primary key lookup; the EntityManager returns null when no customer has this id.
     */
    public Customer find(Integer id) {
        return getEntityManager().find(Customer.class, id);
    }

    public Customer findByCustomerNumber(String customerNumber) {
        try {
            Query query = getEntityManager().createNamedQuery("Customer.findCustomerByCustomerNumber");
            query.setParameter("customerNumber", customerNumber);

            List<Customer> result = query.getResultList();

            // A list query is used so that no match gives null instead of an exception from
            // getSingleResult; with several matches only the first is returned.
            if (result.size() <= 0) {
                return null;
            }
            return result.get(0);
        } catch (Exception e) {
            logger.error("findByCustomerNumber", e);
            throw e;
        }
    }

    /**
     * Same first-or-null pattern as findByCustomerNumber; failures are logged and rethrown.
     */
    public Customer findByUid(String uid) {
        try {
            Query query = getEntityManager().createNamedQuery("Customer.findCustomerByUid");
            query.setParameter("uid", uid);

            List<Customer> result = query.getResultList();

            if (result.size() <= 0) {
                return null;
            }
            return result.get(0);
        } catch (Exception e) {
            logger.error("findByUid", e);
            throw e;
        }
    }

    public boolean hasCustomersWithoutCustomerNumber() {
        int count = 0;

        try {
            // The named query yields a count as a Long. Any failure is logged and leaves count at
            // 0, so the method then reports false instead of throwing.
            count = ((Long) getEntityManager().createNamedQuery("Customer.findCustomersWithoutCustomerNumber")
                    .getSingleResult()).intValue();
        } catch (Exception e) {
            logger.error("foundCustomersWithoutCustomerNumber", e);
        }
        return count > 0;
    }

    /**
     * True when the device has a sync record for this uid and the customer was deleted since (no
     * joined row, so C.id is null) or updated after that device's last synchronisation. Example:
     * last sync at 10:00 and dateOfUpdate at 11:00 give a count of 1, so true; dateOfUpdate at
     * 09:00 with the row still present gives 0, so false.
     */
    public boolean isCustomerChangedOrDeleted(String deviceId, String uid) {
        try {
            StringBuilder sql = new StringBuilder("SELECT count(*) FROM SynchronisationData S ");
            sql.append(" LEFT OUTER JOIN Customer C ON S.syncId = C.uid ");
            sql.append(" WHERE S.deviceId = ?");
            sql.append(" AND S.type = ? ");
            sql.append(" AND S.syncId = ?");
            sql.append(" AND ((C.id IS NULL) OR (C.dateOfUpdate > S.dateLastSynchronisation))");

            Query query = getEntityManager().createNativeQuery(sql.toString());
            // Positional parameters follow the placeholders in order: device, type name, uid.
            query.setParameter(1, deviceId);
            query.setParameter(2, Customer.class.getSimpleName());
            query.setParameter(3, uid);

            int result = (int) query.getSingleResult();

            return result > 0;
        } catch (Exception e) {
            logger.error("testSyncCustomerPending", e);
            throw e;
        }
    }

    /**
     * Picks customers listed in DeviceSynchronisationInformation for this device or for every
     * device (deviceId null), with type Customer, that have no SynchronisationData row for this
     * device yet, meaning selected for the device but never sent.
     */
    public List<Customer> findSelectedAddedSyncCustomers(String deviceId) {
        try {
            StringBuilder sql = new StringBuilder("select C.* from Customer C ");
            sql.append("WHERE C.uid IN (");
            sql.append("SELECT S.artifactUid FROM DeviceSynchronisationInformation S ");
            sql.append("  LEFT OUTER JOIN SynchronisationData S1 on (S.artifactUid = S1.syncid and S1.deviceId = ?)");
            sql.append("  WHERE (S.deviceId IS NULL OR S.deviceId = ?) AND S.type = ? ");
            sql.append("  AND S1.syncId is null");
            sql.append(")");

            Query query = getEntityManager().createNativeQuery(sql.toString(), Customer.class);
            // deviceId is bound twice because it appears both in the join condition and in the
            // WHERE filter.
            query.setParameter(1, deviceId);
            query.setParameter(2, deviceId);
            query.setParameter(3, Customer.class.getSimpleName());

            return query.getResultList();
        } catch (Exception e) {
            logger.error("searchAddedCustomers", e);
            throw e;
        }
    }

    /**
     * Returns every customer without a Customer-type sync record for this device, regardless of
     * any selection in DeviceSynchronisationInformation.
     */
    public List<Customer> findAllAddedSyncCustomers(String deviceId) {
        try {
            StringBuilder sql = new StringBuilder("SELECT C.* FROM Customer C WHERE uid NOT IN ( SELECT syncId FROM ");
            sql.append(
                    "SynchronisationData S WHERE type = ? AND deviceId = ?)");

            Query query = getEntityManager().createNativeQuery(sql.toString(), Customer.class);
            query.setParameter(1, Customer.class.getSimpleName());
            query.setParameter(2, deviceId);

            return query.getResultList();
        } catch (Exception e) {
            logger.error("searchAddedCustomers", e);
            throw e;
        }
    }

    /**
     * Returns whatever the named query Customer.findAllCustomers yields; errors are logged and
     * rethrown.
     */
    public List<Customer> searchCustomers(String searchKey) {
        try {
            Query query = getEntityManager().createNamedQuery("Customer.findAllCustomers");

            return query.getResultList();
        } catch (Exception e) {
            logger.error("serachCustomers", e);
            throw e;
        }
    }

    public List<Customer> searchCustomersWithMatchcode(String searchKey) {
        List<Customer> result = new ArrayList<>();

        try {
            // Upper-cases the key and wraps it in % wildcards, so "ab" becomes "%AB%". A null key
            // throws here inside the try, so like any other failure it is logged and the empty
            // list is returned.
            String wildcard = "%" + searchKey.toUpperCase() + "%";

            Query query = getEntityManager().createNamedQuery("Customer.findCustomersWithMatchcode");
            query.setParameter("matchcode", wildcard);
            // The same pattern is bound to all three parameters of the named query.
            query.setParameter("matchcode2", wildcard);
            query.setParameter("matchcode3", wildcard);

            result = query.getResultList();
        } catch (Exception e) {
            logger.error("serachCustomers", e);
        }

        return result;
    }

    /**
     * Lists syncIds of this device's Customer sync records whose customer row no longer exists,
     * i.e. customers deleted after they were synchronised.
     */
    public List<String> searchDeletedSyncCustomers(String deviceId) {
        try {
            StringBuilder sql = new StringBuilder("SELECT S.syncid FROM SynchronisationData S ");
            sql.append("LEFT OUTER JOIN Customer C ON (S.syncId = C.uid) ");
            sql.append(" WHERE S.deviceId = ? AND S.type = ? AND C.uid is null");

            Query query = getEntityManager().createNativeQuery(sql.toString());
            query.setParameter(1, deviceId);
            query.setParameter(2, Customer.class.getSimpleName());

            return query.getResultList();
        } catch (Exception e) {
            logger.error("searchDeletedSyncCustomers", e);
            throw e;
        }
    }

    @SuppressWarnings("unchecked")
    public List<Customer> searchUpdatedSyncCustomers(String deviceId) {
        try {
            StringBuilder sql = new StringBuilder("SELECT C.* FROM customer C ");
            sql.append("JOIN SynchronisationData s ON C.uid = s.syncid ");
            sql.append("WHERE S.deviceId = ? AND type = ? ");
            // A customer counts as updated if it changed after the device's last synchronisation
            // or if its sync record has forceupdate set; true is bound as parameter 3.
            sql.append("AND (C.dateOfUpdate > S.dateLastSynchronisation OR S.forceupdate = ?)");

            Query query = getEntityManager().createNativeQuery(sql.toString(), Customer.class);
            query.setParameter(1, deviceId);
            query.setParameter(2, Customer.class.getSimpleName());
            query.setParameter(3, true);

            return query.getResultList();
        } catch (Exception e) {
            logger.error("searchUpdatedSyncCustomers", e);
            throw e;
        }
    }

    /**
     * merge copies the argument's state onto a managed instance; the returned managed copy is
     * discarded, so later changes to the argument are not tracked.
     */
    public void update(Customer customer) {
        beginTransaction();
        try {
            getEntityManager().merge(customer);
        } catch (Exception e) {
            rollbackTransaction();
            throw e;
        }

        commitTransaction();
    }
}

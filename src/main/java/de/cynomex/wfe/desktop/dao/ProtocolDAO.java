/*
 * Reads and writes Protocol entities and their stored files, and answers the per-device
 * synchronisation queries for them. Protocol searches filter by customer and either a given
 * project or no project, with buildSearchSql adding a print-state filter; callers bind customerId,
 * and projectId only when it is non-null, because only then does the query text contain it.
 * Deleting a protocol also deletes its files through StorageUtil. A retest search groups printed
 * protocols due for their next test by customer and project.
 */
package de.cynomex.wfe.desktop.dao;

import de.cynomex.wfe.desktop.databeans.ProtocolRetestDTO;
import de.cynomex.wfe.desktop.model.Protocol;
import de.cynomex.wfe.desktop.util.StorageUtil;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProtocolDAO extends BasisDAO {

    private static final Logger logger = LoggerFactory.getLogger(ProtocolDAO.class);

    /**
     * Builds the JPQL text only; a null projectId selects protocols without a project, not
     * protocols of all projects. Example: projectId 5 with searchmode 1 yields the protocols of
     * project 5 that have a print date.
     */
    private StringBuilder buildSearchSql(Integer projectId, int searchmode) {
        StringBuilder sql = new StringBuilder("SELECT p FROM Protocol p ");
        sql.append("where p.customer.id = :customerId ");

        if (projectId == null) {
            sql.append("and p.project is null ");
        } else {
            sql.append("and p.project.id = :projectId ");
        }

        // 0: only unprinted protocols, 1: only printed protocols, otherwise all
        if (searchmode == 0) {
            sql.append(" and p.dateOfPrint is null ");
        } else if (searchmode == 1) {
            sql.append(" and p.dateOfPrint is not null ");
        }

        return sql;
    }

    /**
     * Counts with the same customer and project filter as buildSearchSql, without the print
     * filter; any failure is logged and gives 0.
     */
    public int countProtocolsForProject(Integer customerId, Integer projectId) {
        int count = 0;

        try {
            StringBuilder sql = new StringBuilder("SELECT count(p) FROM Protocol p ");
            sql.append("where p.customer.id = :customerId ");

            if (projectId == null) {
                sql.append("and p.project is null ");
            } else {
                sql.append("and p.project.id = :projectId ");
            }

            Query query = getEntityManager().createQuery(sql.toString());
            query.setParameter("customerId", customerId);
            // Binding a parameter name that the query text does not contain would fail, hence the
            // same null check as when building the text.
            if (projectId != null) {
                query.setParameter("projectId", projectId);
            }

            count = ((Number) query.getSingleResult()).intValue();

        } catch (Exception e) {
            logger.error("countProtocolsForProject", e);
        }
        return count;
    }

    public void create(Protocol protocol) {
        beginTransaction();
        try {
            getEntityManager().persist(protocol);
        } catch (Exception e) {
            rollbackTransaction();
            throw e;
        }
        commitTransaction();
    }

    /**
     * Deletes each protocol through delete(Protocol), each in its own transaction when none was
     * active beforehand, so protocols deleted before a failure stay deleted; the exception stops
     * the loop and the remaining protocols are not deleted.
     */
    public void delete(List<Protocol> protocols) {
        try {
            protocols.forEach((protocol -> {
                delete(protocol);
            }));
        } catch (Exception e) {
            rollbackTransaction();
        }
    }

    public void delete(Protocol protocol) {
        beginTransaction();
        try {
            getEntityManager().remove(protocol);
            // File deletion sits inside the try, so a failure there rolls back the uncommitted
            // entity removal before the exception is rethrown.
            StorageUtil.deleteFiles(protocol.getId());
        } catch (Exception e) {
            rollbackTransaction();
            throw e;
        }
        commitTransaction();
    }

    public Protocol find(Integer id) {
        return getEntityManager().find(Protocol.class, id);
    }

    /**
     * First match by uid, or null when none exists; failures are logged and rethrown.
     */
    public Protocol findByUid(String uid) {
        try {
            StringBuilder sql = new StringBuilder("SELECT p FROM Protocol p ");
            sql.append("WHERE p.uid = :uid");

            Query query = getEntityManager().createQuery(sql.toString(), Protocol.class);
            query.setParameter("uid", uid);

            List<Protocol> result = query.getResultList();

            if (result.size() <= 0) {
                return null;
            }
            return result.get(0);
        } catch (Exception e) {
            logger.error("findByUid", e);
            throw e;
        }
    }

    /**
     * Counts only protocols that still exist and were updated after the device's last
     * synchronisation; unlike the customer and project checks, a deleted protocol gives false here
     * and is reported by isProtocolDeleted instead.
     */
    public boolean isProtocolChanged(String deviceId, String uid) {
        try {
            StringBuilder sql = new StringBuilder("SELECT count(*) FROM SynchronisationData S ");
            sql.append(" LEFT OUTER JOIN Protocol P ON S.syncId = P.uid ");
            sql.append(" WHERE S.deviceId = ?");
            sql.append(" AND S.type = ? ");
            sql.append(" AND S.syncId = ?");
            sql.append(" AND ((P.id IS NOT NULL) AND (P.dateOfUpdate > S.dateLastSynchronisation))");

            Query query = getEntityManager().createNativeQuery(sql.toString());
            query.setParameter(1, deviceId);
            query.setParameter(2, Protocol.class.getSimpleName());
            query.setParameter(3, uid);

            int result = (int) query.getSingleResult();

            return result > 0;
        } catch (Exception e) {
            logger.error("testSyncCustomerPending", e);
            throw e;
        }
    }

    /**
     * True when the device has a sync record for this uid but no protocol row matches it any more.
     */
    public boolean isProtocolDeleted(String deviceId, String uid) {
        try {
            StringBuilder sql = new StringBuilder("SELECT count(*) FROM SynchronisationData S ");
            sql.append(" LEFT OUTER JOIN Protocol P ON S.syncId = P.uid ");
            sql.append(" WHERE S.deviceId = ?");
            sql.append(" AND S.type = ? ");
            sql.append(" AND S.syncId = ?");
            sql.append(" AND ((P.id IS NULL))");

            Query query = getEntityManager().createNativeQuery(sql.toString());
            query.setParameter(1, deviceId);
            query.setParameter(2, Protocol.class.getSimpleName());
            query.setParameter(3, uid);

            int result = (int) query.getSingleResult();

            return result > 0;
        } catch (Exception e) {
            logger.error("testSyncCustomerPending", e);
            throw e;
        }
    }

    /**
     * Protocols visible to the device through ProtocolSyncView whose uid has no Protocol sync
     * record for that device yet; the subquery reads SynchronisationData from the wfe schema.
     */
    public List<Protocol> searchAddedSyncProtocols(String deviceId) {
        try {
            StringBuilder sql = new StringBuilder("SELECT p.* FROM Protocol p ");
            sql.append("  JOIN ProtocolSyncView v ON p.uid = v.uid and v.deviceID = ? ");
            sql.append(
                    "  where p.uid NOT IN (SELECT syncId FROM wfe.SynchronisationData WHERE type = ? AND deviceId = ?)");

            Query query = getEntityManager().createNativeQuery(sql.toString(), Protocol.class);
            // deviceId is bound as parameter 1 for the view and as parameter 3 for the subquery.
            query.setParameter(1, deviceId);
            query.setParameter(2, Protocol.class.getSimpleName());
            query.setParameter(3, deviceId);

            return query.getResultList();
        } catch (Exception e) {
            logger.error("searchAddedSyncProjects", e);
            throw e;
        }
    }

    /**
     * Returns syncIds of this device's Protocol sync records whose protocol no longer exists.
     */
    public List<String> searchDeletedSyncProtocols(String deviceId) {
        try {
            StringBuilder sql = new StringBuilder("SELECT S.syncid FROM SynchronisationData S ");
            sql.append("LEFT OUTER JOIN Protocol P ON (S.syncId = P.uid) ");
            sql.append(" WHERE S.deviceId = ? AND S.type = ? AND P.uid is null");

            Query query = getEntityManager().createNativeQuery(sql.toString());
            query.setParameter(1, deviceId);
            query.setParameter(2, Protocol.class.getSimpleName());

            return query.getResultList();
        } catch (Exception e) {
            logger.error("searchDeletedSyncProtocols", e);

            throw e;
        }
    }

    /**
     * searchmode is passed unchanged to buildSearchSql. Failures are logged and give an empty list
     * rather than an exception.
     */
    @SuppressWarnings("unchecked")
    public List<Protocol> searchProtocolsFromCustomerProject(Integer customerId, Integer projectId, int searchmode) {
        List<Protocol> result = new ArrayList<>();

        try {
            StringBuilder sql = buildSearchSql(projectId, searchmode);

            Query query = getEntityManager().createQuery(sql.toString(), Protocol.class);
            query.setParameter("customerId", customerId);
            if (projectId != null) {
                query.setParameter("projectId", projectId);
            }

            result = query.getResultList();
        } catch (Exception e) {
            logger.error("searchProtocolsFromCustomer", e);
        }
        return result;
    }

    /**
     * Protocols with a sync record for this device that changed after its last synchronisation or
     * are flagged with forceupdate, which is bound as true.
     */
    @SuppressWarnings("unchecked")
    public List<Protocol> searchUpdatedSyncProtocols(String deviceId) {
        try {
            StringBuilder sql = new StringBuilder("SELECT p.* FROM Protocol P ");
            sql.append("JOIN SynchronisationData s ON p.uid = s.syncid ");
            sql.append("WHERE S.deviceId = ? AND type = ? ");
            sql.append("AND (P.dateOfUpdate > S.dateLastSynchronisation OR S.forceupdate = ?)");

            Query query = getEntityManager().createNativeQuery(sql.toString(), Protocol.class);
            query.setParameter(1, deviceId);
            query.setParameter(2, Protocol.class.getSimpleName());
            query.setParameter(3, true);

            return query.getResultList();
        } catch (Exception e) {
            logger.error("searchUpdatedSyncProtocols", e);
            throw e;
        }
    }

    /**
     * Finds distinct customer and project pairs that have a printed protocol whose next test date
     * lies between fromDate and tillDate, both ends included since SQL BETWEEN is inclusive. Each
     * row comes back as an Object array, with the customer id at index 0 and the project id at
     * index 1, and is copied into a ProtocolRetestDTO.
     */
    public List<ProtocolRetestDTO> searchProtocolsForRetest(LocalDate fromDate, LocalDate tillDate) {
        List<ProtocolRetestDTO> result = new ArrayList<>();

        try {
            StringBuilder sql = new StringBuilder(
                    "SELECT distinct P.customerid, projectid FROM Protocol P ");
            sql.append(" WHERE P.dateOfPrint is not null ");
            sql.append("and P.dateofnexttest is not null ");
            // DATE() drops the time of day, so a next test due at any time on tillDate still
            // matches.
            sql.append("and DATE(dateofnexttest) between ? and ? ");
            sql.append("group by customerid, projectid ");

            Query query = getEntityManager().createNativeQuery(sql.toString());
            query.setParameter(1, fromDate);
            query.setParameter(2, tillDate);

            List<Object> rs = query.getResultList();

            for (Object entry : rs) {
                Object[] obj = (Object[]) entry;
                ProtocolRetestDTO protocolRetestDTO = new ProtocolRetestDTO();
                protocolRetestDTO.customerid = ((Integer) obj[0]);
                // A protocol without a project gives a null project id here, which the Integer
                // cast passes through.
                protocolRetestDTO.projectid = ((Integer) obj[1]);
                result.add(protocolRetestDTO);
            }
            return result;
        } catch (Exception e) {
            logger.error("searchProtocolsForRetest", e);
            throw e;
        }
    }

    /**
     * merge writes the argument's state to a managed copy inside a transaction; the argument
     * itself stays unmanaged.
     */
    public void update(Protocol protocol) {
        beginTransaction();

        try {
            getEntityManager().merge(protocol);
        } catch (Exception e) {
            rollbackTransaction();
            throw e;
        }
        commitTransaction();
    }

}

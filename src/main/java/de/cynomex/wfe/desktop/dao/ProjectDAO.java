/*
 * Reads and writes Project entities and answers the per-device synchronisation queries for them.
 * Writes follow BasisDAO's begin, call, commit pattern with rollback and rethrow on failure. Sync
 * queries join Project with SynchronisationData on uid equal to syncId, filtered by device id and
 * the type string "Project"; new projects are further limited by ProjectSyncView to those
 * belonging to the device.
 */
package de.cynomex.wfe.desktop.dao;

import de.cynomex.wfe.desktop.model.Project;

import java.util.List;

import javax.persistence.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProjectDAO extends BasisDAO {

    private static final Logger logger = LoggerFactory.getLogger(ProjectDAO.class);

    /**
     * Counts a customer's projects with a JPQL count. The result is read as Number so any numeric
     * type works; on any failure the error is logged and 0 is returned.
     */
    public int countProjectsForCustomer(Integer customerId) {
        int count = 0;

        try {
            StringBuilder sql = new StringBuilder("SELECT count(p) FROM Project p ");
            sql.append("where p.customer.id = :customerId ");

            Query query = getEntityManager().createQuery(sql.toString());
            query.setParameter("customerId", customerId);

            count = ((Number) query.getSingleResult()).intValue();

        } catch (Exception e) {
            logger.error("countProjectsForCustomer", e);
        }
        return count;
    }

    /**
     * Persists a new project; in a nested call only a flush happens and the outer transaction
     * commits.
     */
    public void create(Project project) {
        beginTransaction();
        try {
            getEntityManager().persist(project);
        } catch (Exception e) {
            rollbackTransaction();
            throw e;
        }
        commitTransaction();
    }

    public void delete(Project project) {
        beginTransaction();
        try {
            getEntityManager().remove(project);
        } catch (Exception e) {
            rollbackTransaction();
            throw e;
        }
        commitTransaction();
    }

    public Project find(Integer id) {
        return getEntityManager().find(Project.class, id);
    }

    /**
     * JPQL lookup by uid returning the first match, or null if none; failures are logged and
     * rethrown.
     */
    public Project findByUid(String uid) {
        try {
            StringBuilder sql = new StringBuilder("SELECT p FROM Project p ");
            sql.append("WHERE p.uid = :uid");

            Query query = getEntityManager().createQuery(sql.toString(), Project.class);
            query.setParameter("uid", uid);

            List<Project> result = query.getResultList();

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
     * True when the device holds a sync record for this uid and the project has since been deleted
     * (P.id null after the outer join) or updated after the last synchronisation; otherwise the
     * count is 0 and false is returned.
     */
    public boolean isProjectChangedOrDeleted(String deviceId, String uid) {
        try {
            StringBuilder sql = new StringBuilder("SELECT count(*) FROM SynchronisationData S ");
            sql.append(" LEFT OUTER JOIN Project P ON S.syncId = P.uid ");
            sql.append(" WHERE S.deviceId = ?");
            sql.append(" AND S.type = ? ");
            sql.append(" AND S.syncId = ?");
            sql.append(" AND ((P.id IS NULL) OR (P.dateOfUpdate > S.dateLastSynchronisation))");

            Query query = getEntityManager().createNativeQuery(sql.toString());
            query.setParameter(1, deviceId);
            query.setParameter(2, Project.class.getSimpleName());
            query.setParameter(3, uid);

            int result = (int) query.getSingleResult();

            return result > 0;
        } catch (Exception e) {
            logger.error("testSyncCustomerPending", e);
            throw e;
        }
    }

    /**
     * Finds projects the device should get but has never received. ProjectSyncView limits projects
     * to the device, and the outer join with the device's Project sync records keeps only rows
     * without a match (s.syncId null). Example: a project in the view with no sync record is
     * returned; once a record is written it drops out.
     */
    @SuppressWarnings("unchecked")
    public List<Project> searchAddedSyncProjects(String deviceId) {
        try {
            StringBuilder sql = new StringBuilder("SELECT p.* FROM Project p ");
            sql.append("  JOIN ProjectSyncView v ON p.uid = v.uid AND v.deviceID = ? ");
            sql.append("  LEFT OUTER JOIN SynchronisationData s ON p.uid = s.syncId ");
            sql.append("     AND s.type = ? ");
            sql.append("     AND s.deviceId = ? ");
            sql.append("  WHERE s.syncId IS NULL");

            Query query = getEntityManager().createNativeQuery(sql.toString(), Project.class);
            // deviceId fills both the view condition and the join condition, so it is bound as
            // parameters 1 and 3.
            query.setParameter(1, deviceId);
            query.setParameter(2, Project.class.getSimpleName());
            query.setParameter(3, deviceId);

            return query.getResultList();
        } catch (Exception e) {
            logger.error("searchAddedSyncProjects", e);
            throw e;
        }
    }

    /**
     * Returns the syncIds of this device's Project sync records whose project row no longer
     * exists, telling the device which projects to remove.
     */
    public List<String> searchDeletedSyncProjects(String deviceId) {
        try {
            StringBuilder sql = new StringBuilder("SELECT S.syncid FROM SynchronisationData s ");
            sql.append("LEFT OUTER JOIN Project p on s.syncid = p.uid ");
            sql.append(" WHERE S.deviceId = ? AND S.type = ? AND p.id is null");

            Query query = getEntityManager().createNativeQuery(sql.toString());
            query.setParameter(1, deviceId);
            query.setParameter(2, Project.class.getSimpleName());

            return query.getResultList();
        } catch (Exception e) {
            logger.error("searchDeletedSyncProjects", e);
            throw e;
        }
    }

    /**
     * Projects with a sync record for this device that changed after its last synchronisation or
     * are flagged with forceupdate, which is bound as true.
     */
    @SuppressWarnings("unchecked")
    public List<Project> searchUpdatedSyncProjects(String deviceId) {
        try {
            StringBuilder sql = new StringBuilder("SELECT p.* FROM Project p ");
            sql.append("join SynchronisationData s ON p.uid = s.syncId ");
            sql.append("WHERE s.deviceId = ? AND type = ? ");
            sql.append("AND (P.dateOfUpdate > S.dateLastSynchronisation OR S.forceupdate = ?)");

            Query query = getEntityManager().createNativeQuery(sql.toString(), Project.class);
            query.setParameter(1, deviceId);
            query.setParameter(2, Project.class.getSimpleName());
            query.setParameter(3, true);

            return query.getResultList();
        } catch (Exception e) {
            logger.error("searchUpdatedSyncProjects", e);
            throw e;
        }
    }

    /**
     * merge writes the argument's state to a managed copy; the argument itself stays detached.
     */
    public void update(Project project) {
        beginTransaction();

        try {
            getEntityManager().merge(project);
        } catch (Exception e) {
            rollbackTransaction();
            throw e;
        }
        commitTransaction();
    }

}

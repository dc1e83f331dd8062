/*
 * Runs after the schema upgrade to version 3. It gives each customer, project and protocol that
 * lacks an identifier a new time-based UUID string, then removes the id and clientId columns from
 * the SynchronisationData table. All three steps share the one EntityManager from DatabaseManager,
 * and the column drop runs last, after the entity updates.
 */
package de.cynomex.wfe.desktop.upgrade;

import de.cynomex.foundation.object.GUID;
import de.cynomex.foundation.string.StringUtils;
import de.cynomex.wfe.desktop.model.Customer;
import de.cynomex.wfe.desktop.model.Project;
import de.cynomex.wfe.desktop.model.Protocol;
import de.cynomex.wfe.desktop.persistence.DatabaseManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import javax.persistence.EntityManager;

public class UpgradeFrom2To3 implements UpgradeRoutine {
    @Override
    public void beforeDatabaseUpgrade() throws Exception {
        //nothing to do
    }

    @Override
    public void afterDatabaseUpgrade() throws Exception {
        EntityManager entityManager = DatabaseManager.getInstance().getEntityManager();
        setUidForCustomersAndProjects(entityManager);
        setUidForProtocols(entityManager);
        dropSynchronisationDataColumns(entityManager);
    }

    /**
     * Reads the column list from the metadata of a SELECT *, so a column is dropped only while it
     * still exists, and a second run finds nothing to drop. Names match in any letter case.
     */
    private void dropSynchronisationDataColumns(EntityManager entityManager){
        try{
            Connection cnn = entityManager.unwrap(Connection.class);
            Statement st = cnn.createStatement();
            ResultSet rs = st.executeQuery("SELECT * FROM SynchronisationData");
            ResultSetMetaData rsmd = rs.getMetaData();
            // JDBC column indexes start at 1, hence the i + 1.
            for(int i = 0; i < rsmd.getColumnCount(); i++) {
                String columnName = rsmd.getColumnName(i + 1);
                if (columnName.equalsIgnoreCase("id")){
                    st.execute("ALTER TABLE SynchronisationData DROP COLUMN id");
                }else if (columnName.equalsIgnoreCase("clientId")){
                    st.execute("ALTER TABLE SynchronisationData DROP COLUMN clientId");
                }
            }
            rs.close();
            st.close();
        }catch (SQLException e){
            // An SQL failure is only printed and is not rethrown to afterDatabaseUpgrade.
            e.printStackTrace();
        }
    }

    /**
     * Only customers whose uid is SQL NULL are loaded, and each gets a fresh UUID. Its projects
     * get one only when theirs is null or empty, so existing project ids are kept. The customer is
     * merged after its projects are changed.
     */
    private void setUidForCustomersAndProjects(EntityManager entityManager){
        List<Customer> customers = entityManager.createQuery("SELECT C FROM Customer C WHERE C.uid IS NULL").getResultList();
        for(Customer customer: customers){
            customer.setUid(GUID.timeBasedUUID().toRFCString());
            for (Project project: customer.getProjects()){
                if (StringUtils.isNullOrEmpty(project.getUid())){
                    project.setUid(GUID.timeBasedUUID().toRFCString());
                }
            }
            entityManager.merge(customer);
        }
    }

    private void setUidForProtocols(EntityManager entityManager){
        // Unlike projects, a protocol whose uid is an empty string is not matched here, because
        // the query tests only IS NULL.
        List<Protocol> protocols = entityManager.createQuery("SELECT P FROM Protocol P WHERE P.uid IS NULL").getResultList();
        for(Protocol protocol: protocols){
            protocol.setUid(GUID.timeBasedUUID().toRFCString());
            entityManager.merge(protocol);
        }
    }
}

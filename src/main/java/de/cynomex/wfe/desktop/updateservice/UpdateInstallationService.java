/*
 * Prepares the local database when the program runs. It ensures a desktopID parameter exists, then
 * compares the stored databaseVersion with the configured target. If they differ, it backs up the
 * database and upgrades it one version at a time. Each step runs in its own transaction: load an
 * optional UpgradeRoutine for the step, run its before hook, execute the step's SQL script, record
 * the new version, run its after hook, and commit. The first failure rolls back that step, stops
 * the loop and sets successful to false, which callers read through isSuccessful after run.
 */
package de.cynomex.wfe.desktop.updateservice;

import de.cynomex.foundation.integer.IntegerUtils;
import de.cynomex.wfe.desktop.dao.ProgramParameterDAO;
import de.cynomex.wfe.desktop.model.ProgramParameter;
import de.cynomex.wfe.desktop.persistence.DatabaseManager;
import de.cynomex.wfe.desktop.upgrade.UpgradeRoutine;
import de.cynomex.wfe.desktop.util.StorageUtil;
import de.cynomex.wfe.desktop.util.WFEProperties;

import java.util.UUID;

import javax.persistence.EntityManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateInstallationService implements Runnable
{
    /**
     * No-op routine returned when no upgrade class exists for a step, so steps that only need
     * their SQL script still run.
     */
    private static final UpgradeRoutine dummy = new UpgradeRoutine()
    {
        @Override
        public void beforeDatabaseUpgrade() throws Exception
        {

        }

        @Override
        public void afterDatabaseUpgrade() throws Exception
        {

        }
    };
    private static final Logger logger = LoggerFactory.getLogger(UpdateInstallationService.class);
    private DatabaseManager databaseManager;
    private ProgramParameterDAO dao;
    private int newDatabaseVersion;
    /**
     * Starts true and is set to false only by the catch in run, so a run with nothing to upgrade
     * counts as successful.
     */
    private boolean successful = true;

    public UpdateInstallationService()
    {
        databaseManager = DatabaseManager.getInstance();
        dao = new ProgramParameterDAO();
        newDatabaseVersion = WFEProperties.getInstance().getDatabaseVersion();
    }

    /**
     * Package-private constructor that takes the collaborators and the target version directly
     * instead of reading them from the singletons.
     */
    UpdateInstallationService(DatabaseManager databaseManager, ProgramParameterDAO dao, int newDatabaseVersion)
    {
        this.databaseManager = databaseManager;
        this.dao = dao;
        this.newDatabaseVersion = newDatabaseVersion;
    }

    private void executeUpgrade(int actualDatabaseVersion) throws Exception
    {
        logger.debug("Start Database update");
        EntityManager entityManager = databaseManager.getEntityManager();
        // Stored 3 and target 5 gives steps 3→4 and 4→5. A stored version at or above the target
        // runs no step.
        while (newDatabaseVersion > actualDatabaseVersion)
        {
            entityManager.getTransaction().begin();
            try
            {
                UpgradeRoutine upgradeRoutine = createUpgradeRoutine(actualDatabaseVersion);
                upgradeRoutine.beforeDatabaseUpgrade();
                upgradeDatabase(actualDatabaseVersion);
                upgradeRoutine.afterDatabaseUpgrade();
                // The counter advances only after both hooks and the script succeed, so the next
                // pass builds names for the next version.
                actualDatabaseVersion++;
                entityManager.getTransaction().commit();
            }
            catch (Exception e)
            {
                // Only the failing step is rolled back; steps committed earlier remain. The
                // rethrow ends the loop and lets run record the failure.
                entityManager.getTransaction().rollback();
                throw e;
            }
        }
        logger.debug("End Database update");
    }

    private void upgradeDatabase(int actualDatabaseVersion) throws Exception
    {
        // The path is relative to the working directory. Version 3 gives
        // "./DatenbankUpdates/Update_3_4.sql".
        String fileName = String.format("./DatenbankUpdates/Update_%d_%d.sql", actualDatabaseVersion, actualDatabaseVersion + 1);
        databaseManager.executeScript(fileName);
        databaseManager.upgradeVersion(actualDatabaseVersion + 1);
    }

    private UpgradeRoutine createUpgradeRoutine(int actualDatabaseVersion)
    {
        try
        {
            // Version 3 looks up de.cynomex.wfe.desktop.upgrade.UpgradeFrom3To4 and needs an
            // accessible no-argument constructor. A missing class or a failed construction yields
            // the no-op routine.
            return (UpgradeRoutine) Class.forName(String.format("de.cynomex.wfe.desktop.upgrade.UpgradeFrom%dTo%d", actualDatabaseVersion, actualDatabaseVersion + 1)).newInstance();
        }
        catch (InstantiationException | IllegalAccessException | ClassNotFoundException e)
        {
            return dummy;
        }
    }

    @Override
    public void run()
    {
        // testDatabaseUpdateNecessary returns -1 for "no update" because 0 is a valid stored
        // version.
        int actualDatabaseVersion = 0;
        testAddDesktopUUID();
        if ((actualDatabaseVersion = testDatabaseUpdateNecessary()) != -1)
        {
            try
            {
                // The backup is taken once, before any step, into the temp directory as
                // tempBackup.zip.
                databaseManager.backupDatabase(StorageUtil.getTempDirectory(), "tempBackup.zip");
                executeUpgrade(actualDatabaseVersion);
            }
            catch (Exception e)
            {
                logger.error("Upgrade failed", e);
                successful = false;
            }
        }
    }

    private void testAddDesktopUUID()
    {
        ProgramParameter programParameter = dao.find("desktopID");
        if (programParameter == null)
        {
            programParameter = new ProgramParameter();
            programParameter.setKey("desktopID");
            programParameter.setValue(UUID.randomUUID().toString());
            dao.persist(programParameter);
        }
        // The ID, new or existing, is copied into WFEProperties on every run so the rest of the
        // program can read it.
        WFEProperties.getInstance().setDesktopID(programParameter.getValue());
    }

    private int testDatabaseUpdateNecessary()
    {
        int actualDatabaseVersion = 0;
        ProgramParameter programParameter = dao.find("databaseVersion");
        if (programParameter != null)
        {
            // When no databaseVersion parameter exists, the version stays 0, so a fresh database
            // upgrades from step 0→1.
            actualDatabaseVersion = IntegerUtils.convertStringToInteger(programParameter.getValue(), 0);
        }

        // Any difference counts, including a stored version higher than the target. In that case
        // the backup is made but the upgrade loop runs no step.
        if (actualDatabaseVersion != newDatabaseVersion)
        {
            return actualDatabaseVersion;
        }
        return -1;
    }

    public boolean isSuccessful()
    {
        return successful;
    }
}

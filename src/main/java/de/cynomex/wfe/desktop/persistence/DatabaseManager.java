package de.cynomex.wfe.desktop.persistence;

import de.cynomex.foundation.database.SQLFileReader;
import de.cynomex.foundation.file.ZipUtil;
import de.cynomex.wfe.desktop.dao.ProgramParameterDAO;
import de.cynomex.wfe.desktop.dao.SynchronisationDAO;
import de.cynomex.wfe.desktop.model.ProgramParameter;
import de.cynomex.wfe.desktop.updateservice.UpdateInstallationService;
import de.cynomex.wfe.desktop.util.StorageUtil;
import de.cynomex.wfe.desktop.util.WFEProperties;

import java.io.File;
import java.io.IOException;
import java.sql.DriverManager;
import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;
import javax.persistence.Query;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the single Derby EntityManager for the process. Only getInstance is synchronized.
 */
public class DatabaseManager {
	public synchronized static DatabaseManager getInstance() {
		if (databaseManager == null) {
			databaseManager = new DatabaseManager();
		}
		return databaseManager;
	}

	private static final Logger logger = LoggerFactory.getLogger(DatabaseManager.class);

	private static final String PROSOFT_UNIT = "prosoftUnit";
	private EntityManager entityManager;
	private EntityManagerFactory factory;
	private static DatabaseManager databaseManager;

	private DatabaseManager() {
	}

	/**
	 * Uses the given manager as-is. init is skipped while it is non-null, so factory stays null.
	 */
	DatabaseManager(EntityManager entityManager) {
		this.entityManager = entityManager;
	}

	/**
	 * Backs up the database and the data directory (as Daten.zip) into a zip file
	 * 
	 * @param outputPath: the absolute path without the filename
	 * @throws IOException
	 */
	public void backupDatabase(String outputPath, String zipName) throws IOException {
		// Both steps write into the backup temp directory, which is zipped and then deleted. Its
		// contents exist only during this call.
		callDerbyBackup();
		callDataBackup();

		ZipUtil.buildZipFile(outputPath, zipName, StorageUtil.getBackupTempDirectory());

		File dbbackdir = new File(StorageUtil.getBackupTempDirectory());
		FileUtils.deleteDirectory(dbbackdir);
	}

	private void callDerbyBackup() {
		String backupdirectory = StorageUtil.getBackupTempDirectory();
		try {
			getEntityManager().getTransaction().begin();
			// Derby copies the live database into a subdirectory named after it, EProtokolle,
			// which restoreDatabase expects.
			Query stmt = getEntityManager().createNativeQuery("CALL SYSCS_UTIL.SYSCS_BACKUP_DATABASE(?)");
			stmt.setParameter(1, backupdirectory);
			stmt.executeUpdate();
			getEntityManager().getTransaction().commit();
		} catch (Exception e) {
			// A failed procedure call is rolled back and rethrown, so no backup zip is built
			// without the database copy.
			getEntityManager().getTransaction().rollback();
			throw e;
		}
	}

	private void callDataBackup() {
		String backupdirectory = StorageUtil.getBackupTempDirectory();
		try {
			// Daten.zip sits next to the EProtokolle copy. restoreDatabase reads both names.
			ZipUtil.buildZipFile(backupdirectory, "Daten.zip", StorageUtil.getDataDirectory().getAbsolutePath());
		} catch (Exception e) {
			getEntityManager().getTransaction().rollback();
		}
	}

	/**
	 * Restores database from zip file: unzips the zip file to the backup temp
	 * directory, copies the database from its EProtokolle subdirectory to the
	 * correct target location and restores the data directory from Daten.zip
	 * 
	 * @return true if the restore succeeded, false otherwise
	 */
	@SuppressWarnings("static-access")
	public boolean restoreDatabase(String zipName) {
		try {
			logger.debug("Start Database restore");
			// backup current database to temp file
			getInstance().backupDatabase(StorageUtil.getTempDirectory(), "tempBackup.zip");

			// unzip restore file with all data to backupdirectory
			File zipFile = new File(zipName);
			File dbrestdir = new File(StorageUtil.getBackupTempDirectory());
			ZipUtil.unzip(zipFile, dbrestdir);
			// a file without the database copy fails here, before the current database is touched
			if (!new File(dbrestdir, "EProtokolle").isDirectory()) {
				throw new IOException("No database in the backup: " + zipName);
			}

			// shutdown current database
			shutdownDatabase();
			logger.debug("Database restore> shutdown db");

			// delete current database
			StorageUtil.deleteDatabaseDirectory();

			// copy database from restore directory to correct place
			dbrestdir = new File(StorageUtil.getBackupTempDirectory() + File.separator + "EProtokolle");
			FileUtils.copyDirectory(dbrestdir, StorageUtil.getDatabaseDirectory());
			// After this, only Daten.zip remains in the temp directory.
			FileUtils.deleteDirectory(dbrestdir);

			// restart current database with new copied database
			entityManager = null;
			getEntityManager();
			logger.debug("Database restore> restart db");

			// copy data directory to correct position
			FileUtils.deleteDirectory(StorageUtil.getDataDirectory());
			zipFile = new File(StorageUtil.getBackupTempDirectory() + File.separator + "Daten.zip");

			ZipUtil.unzip(zipFile, StorageUtil.getDataDirectory());
			zipFile.delete();

			// reset intialsync in database
			SynchronisationDAO syncDAO = new SynchronisationDAO();
			syncDAO.clearDeviceInitialsyncInformation();

			ProgramParameterDAO programParameterDAO = new ProgramParameterDAO();
			// clientVersion comes from this installation's properties, not from the restored
			// backup.
			programParameterDAO.setValue(ProgramParameter.CLIENT_VERSION, Boolean.valueOf(WFEProperties.getInstance().isClientVersion()).toString());
			
			// start installation service
			logger.debug("Database restore> start updateservice");
			UpdateInstallationService updateService = new UpdateInstallationService();
			Thread updateServiceThread = new Thread(updateService);
			updateServiceThread.start();

			// The update service runs on its own thread and is not awaited. A false return can
			// follow a partial restore, and tempBackup.zip holds the state from before it.
			return true;
		} catch (Exception e) {
			logger.error("DB Restore failed", e);
		}
		return false;
	}

	/**
	 * Runs statements one by one and stops at the first failure, so earlier ones remain applied.
	 * JPA executeUpdate needs a transaction already begun by the caller.
	 */
	public void executeScript(String filename) throws Exception {
		try (SQLFileReader reader = new SQLFileReader(filename)) {
			String sqlStatement = reader.nextStatement();

			while (sqlStatement != null) {
				getEntityManager().createNativeQuery(sqlStatement).executeUpdate();
				sqlStatement = reader.nextStatement();
			}
		} catch (Exception e) {
			logger.error("Fehler bei der Ausführung eines Scripts", e);
			throw e;
		}
	}

	public void upgradeVersion(int newVersion) throws Exception {
		// newVersion is an int, so only digits are inserted, for example 12 becomes value = '12'.
		getEntityManager().createNativeQuery("update ProgramParameter set value = '" + newVersion + "' where name = 'databaseVersion'").executeUpdate();
	}

	public EntityManager getEntityManager() {
		if (entityManager == null) {
			this.init();
		}
		return entityManager;
	}

	private void init() {
		Map<String, String> properties = new HashMap<>();
		String dbPath = StorageUtil.getDatabaseRootDirectory().getAbsolutePath();

		// Overrides the unit's JDBC URL. create=true makes Derby create an empty EProtokolle
		// database if none exists at the path.
		properties.put("javax.persistence.jdbc.url", "jdbc:derby:" + dbPath + "/EProtokolle;create=true");

		factory = Persistence.createEntityManagerFactory(PROSOFT_UNIT, properties);
		entityManager = factory.createEntityManager();
	}

	/**
	 * Close datbase connection and recreate db session
	 */
	public void reloadDatabase() {
		shutdownDatabase();
		entityManager = null;
		getEntityManager();
	}

	/**
	 * An empty database name shuts down the whole Derby engine. Derby reports a successful
	 * shutdown by throwing an SQLException, which is why it is ignored.
	 */
	private void shutdownDatabase() {
		entityManager.close();
		factory.close();

		try {
			// shutdown db
			DriverManager.getConnection("jdbc:derby:;shutdown=true");
		} catch (Exception e) {
		}
	}
}

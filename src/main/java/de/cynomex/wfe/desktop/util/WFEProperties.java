/*
 * Holds settings read once from wfe.properties in a lazily created singleton. getInstance builds
 * the object and fills its fields in initProperties, and later calls return the same instance.
 * Missing keys fall back to defaults or null. clientVersion starts true only when
 * client.properties exists, and desktopID is never read from the file: only setDesktopID sets it,
 * changing the shared instance at runtime.
 */
package de.cynomex.wfe.desktop.util;

import de.cynomex.foundation.integer.IntegerUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

public class WFEProperties {

    private static final String PROPERTIES_FILE = "./properties/wfe.properties";
    private static final String CLIENT_PROPERTIES_FILE = "./properties/client.properties";
    private static final String DATENBANK_VERSION = "DatenbankVersion";
    private static final String SYNC_VERSION = "SyncVersion";
    private static final String PORTAL_SERVER = "portalserver";
    private static final String PROGRAM_VERSION = "ProgrammVersion";
    private static final String DATABASE_BACKUP_PATH = "DatabaseBackupPath";
    private static final String UPDATE_HTML_URL = "updateHtmlUrl";
    private static final String WFE_UPDATE_URL = "wfeUpdateUrl";
    private static final String HTML_DEBUG = "htmlDebug";
    private static WFEProperties instance;
    private Integer databaseVersion;
    private Integer protocolVersion;
    private String programVersion;
    private String portalserver;
    private String wfeUpdateUrl;
    private String updateHtmlUrl;
    private String desktopID;
    private String databaseBackupPath;
    private boolean clientVersion;

    /**
     * synchronized makes the null check and the load happen once even when threads race, and
     * initProperties finishes before any caller gets the instance.
     */
    public static synchronized WFEProperties getInstance(){
        if (instance == null){
            instance = new WFEProperties();
            instance.initProperties();
        }
        return instance;
    }

    /**
     * Set to false in the constructor, then replaced from htmlDebug, which defaults to false when
     * absent.
     */
    private boolean isHtmlDebug;

    private WFEProperties(){
        isHtmlDebug = false;
    }

    public String getDatabaseBackupPath() {
        return databaseBackupPath;
    }

    public Integer getDatabaseVersion() {
        return databaseVersion;
    }

    public String getDesktopID() {
        return desktopID;
    }

    public String getPortalserver() {
        return portalserver;
    }

    public String getProgramVersion() {
        return programVersion;
    }

    public Integer getProtocolVersion() {
        return protocolVersion;
    }

    public String getUpdateHtmlUrl() {
        return updateHtmlUrl;
    }

    public String getWfeUpdateUrl() {
        return wfeUpdateUrl;
    }

    private void initProperties(){
        Properties properties = new Properties();
        // A relative path, resolved against the working directory.
        try (FileInputStream fileInputStream = new FileInputStream(WFEProperties.PROPERTIES_FILE)){
            properties.load(fileInputStream);
        }catch (IOException ioEx){
            // If the file cannot be read, properties stays empty, so programVersion keeps this 0
            // through the getProperty default below. If the file loads but lacks ProgrammVersion,
            // the default is the still-null field, so programVersion is null.
            programVersion = "0";
            databaseVersion = 0;
        }
        programVersion = properties.getProperty(PROGRAM_VERSION, programVersion);

        String dbVersion = properties.getProperty(DATENBANK_VERSION);
        // databaseVersion and protocolVersion are computed even after a failed load, with 0 and 1
        // passed as fallback values to convertStringToInteger.
        databaseVersion = IntegerUtils.convertStringToInteger(dbVersion,0);
        String sVersion = properties.getProperty( SYNC_VERSION);
        protocolVersion = IntegerUtils.convertStringToInteger(sVersion,1);
        // portalserver, the backup path and both update URLs stay null when their keys are absent.
        portalserver = properties.getProperty(PORTAL_SERVER);
        databaseBackupPath = properties.getProperty(DATABASE_BACKUP_PATH);

        updateHtmlUrl = properties.getProperty(UPDATE_HTML_URL);
        wfeUpdateUrl = properties.getProperty(WFE_UPDATE_URL);
        // Only the existence of client.properties matters; its contents are not read.
        boolean clientPropertiesExists = Files.exists(Paths.get(WFEProperties.CLIENT_PROPERTIES_FILE));
        clientVersion = clientPropertiesExists;
        isHtmlDebug = Boolean.parseBoolean(properties.getProperty(HTML_DEBUG, "false"));
    }

    public boolean isClientVersion() {
        return clientVersion;
    }

    public void setClientVersion(boolean clientVersion) {
        this.clientVersion = clientVersion;
    }

    public void setDesktopID(String desktopID) {
        this.desktopID = desktopID;
    }

    public boolean isHtmlDebug() {
        return isHtmlDebug;
    }
}

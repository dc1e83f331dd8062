/*
 * Fixed string values: DB_LOCATION is the same Datenbank/EProtokolle subpath that StorageUtil
 * builds, TEMP_LOCATION is a temp folder name, and two update URLs follow.
 */
package de.cynomex.wfe.desktop.util;

public class WFEConstants {
    public static final String DB_LOCATION = "Datenbank/EProtokolle";
    public static final String TEMP_LOCATION = "temp";

    public static final String UPDATE_HTML_URL2 = "https://portal.example/app/updateTest.html";
    public static final String WFE_UPDATE_URL2 = "https://portal.example/app/pgmupdateTest/";
}

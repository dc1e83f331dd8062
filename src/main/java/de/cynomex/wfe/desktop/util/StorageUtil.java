/*
 * Maps the application's files onto a fixed folder layout under E-Protokolle in the
 * ALLUSERSPROFILE directory. Daten holds one Protokoll_<id> folder per protocol with data.pd,
 * Protokoll.pdf, photos and attachments, while Datenbank, Datensicherung and DatenbankTemp hold
 * the database, backups and temporary data. Apart from getRootDirectory, the getters that return a
 * directory as File or Path create it with mkdirs as a side effect, whereas the String path
 * getters only build names. Base64 helpers read and write whole files.
 */
package de.cynomex.wfe.desktop.util;

import de.cynomex.foundation.string.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;

import org.apache.commons.io.FileUtils;

public class StorageUtil {

	private static final String PROTOCOL_ATTACHMENTS_PATH = "attachments";
	private static final String PROTOCOL_PHOTOS_PATH = "photos";
	private static final String PDF_NAME = "Protokoll.pdf";
	private static final String HELP_FILE = "./hilfe/Bedienungsanleitung.pdf";
	private static final String RELEASENOTESMARKER_FILE = "ShowReleaseNotes.txt";
	private static final String RELEASENOTES_FILE = "./hilfe/ReleaseNotes.html";
	private static final String DIR_HELP = "./hilfe";
	private static final String ORDER_FILE = "./hilfe/Bestellung.pdf";
	private static final String DATA_NAME = "data.pd";
	private static final String ROOT_DIR_NAME = "E-Protokolle";
	private static final String DATA_DIR_NAME = "Daten";
	public static final String DATABASE_NAME = "EProtokolle";
	private static final String DATABASE_DIR_NAME = "Datenbank";
	private static final String BACKUP_DIR_NAME = "Datensicherung";
	private static final String BACKUP_DIR_TEMP = "DatenbankTemp" + File.separator + "dbackup";
	private static final String PROTOCOL_PATH = "Protokolle";
	private static final String DIR_TEMP = "DatenbankTemp";

	private static final String PROTOCOL_DIR_PREFIX = "Protokoll_";

	/**
	 * A failure is printed, not thrown.
	 */
	public static void deleteDatabaseDirectory() {
		// getDatabaseDirectory creates the folder first, so the delete has a folder to remove.
		File dbDir = getDatabaseDirectory();
		try {
			FileUtils.deleteDirectory(dbDir);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void deleteFiles(Integer protocolId) {
		try {
			// Removes the whole protocol folder with its photos and attachments. Any exception is
			// swallowed, so callers get no signal on failure.
			FileUtils.deleteDirectory(getProtocolDataDirectory(protocolId));
		} catch (Exception ex) {
			// errors while deleting are ignored
		}
	}

	public static File getBackupDirectory() {
		File rootDir = getRootDirectory();
		if (rootDir != null) {
			File backupDir = new File(rootDir, BACKUP_DIR_NAME);
			backupDir.mkdirs();

			return backupDir;
		}

		return null;
	}

	/**
	 * Only builds the path string, <root>/DatenbankTemp/dbackup with the platform separator; the
	 * folder is not created.
	 */
	public static String getBackupTempDirectory() {
		return getRootDirectory().getAbsolutePath() + File.separator + BACKUP_DIR_TEMP;
	}

	public static File getDatabaseDirectory() {
		File rootDir = getDatabaseRootDirectory();
		if (rootDir != null) {
			File dataDir = new File(rootDir, DATABASE_NAME);
			dataDir.mkdirs();

			return dataDir;
		}

		return null;
	}

	public static File getDatabaseRootDirectory() {
		File rootDir = getRootDirectory();
		if (rootDir != null) {
			File dataDir = new File(rootDir, DATABASE_DIR_NAME);
			dataDir.mkdirs();

			return dataDir;
		}

		return null;
	}

	public static File getDataDirectory() {
		File rootDir = getRootDirectory();
		File dataDir = new File(rootDir, DATA_DIR_NAME);
		dataDir.mkdirs();

		return dataDir;
	}

	/**
	 * The help, release-notes and order paths are relative, so they depend on the working
	 * directory of the process.
	 */
	public static String getHelpDirectory() {
		return DIR_HELP;
	}

	public static File getHelpFile() {
		return new File(HELP_FILE);
	}

	/**
	 * The marker lives in the root folder; createReleaseNotesMarkerFile creates it and this method
	 * checks for it.
	 */
	public static boolean testReleaseNotesMarkerFile() {
		String filename = getReleaseNotesMarkerFileName();
		Path path =  Paths.get(filename);

		return  Files.exists(path);
	}

	public static String getReleaseNotesMarkerFileName() {
		return getRootDirectory().getAbsolutePath() + File.separator + RELEASENOTESMARKER_FILE;
	}

	public static File getReleaseNotesFile() {
		return new File(RELEASENOTES_FILE);
	}

	public static File getOrderFile() {
		return new File(ORDER_FILE);
	}

	/**
	 * Creates and returns <root>/Daten/Protokoll_<id>, for example Protokoll_42 for id 42. A null
	 * id returns null, though the Daten folder is still created.
	 */
	public static File getProtocolDataDirectory(Integer protocolId) {
		File data = getDataDirectory();
		if (protocolId != null) {
			File protocolDir = new File(data, String.format("%s%s", PROTOCOL_DIR_PREFIX, protocolId.toString()));
			protocolDir.mkdirs();

			return protocolDir;
		}
		return null;
	}

	public static File getProtocolDataFile(Integer protocolId) {
		// With a null id the parent is null, and java.io.File then treats data.pd as a path
		// relative to the working directory.
		return new File(getProtocolDataDirectory(protocolId), DATA_NAME);
	}

	/**
	 * The int id is boxed, so it is never null here; the result is null when data.pd does not
	 * exist.
	 */
	public static String getProtocolDataFileAsBase64(int protocolId) throws IOException {
		File protocolDataFile = getProtocolDataFile(protocolId);

		return readFileAsBase64(protocolDataFile);
	}

	public static String getProtocolDirectory() {
		return getRootDirectory().getAbsolutePath() + File.separator + PROTOCOL_PATH;
	}

	public static File getProtocolPDFFile(Integer protocolId) {
		return new File(getProtocolDataDirectory(protocolId), PDF_NAME);
	}

	public static File getProtocolPhotoDirectory(Integer protocolId) {
		File dataDirectory = getProtocolDataDirectory(protocolId);
		File protocolPhotoDirectory = new File(dataDirectory, PROTOCOL_PHOTOS_PATH);
		protocolPhotoDirectory.mkdirs();

		return protocolPhotoDirectory;
	}

	public static File getProtocolPhotoFile(Integer protocolId, String filename) {
		return new File(getProtocolPhotoDirectory(protocolId), filename);
	}

	public static String getProtocolPhotoFileAsBase64(int protocolId, String filename) throws IOException {
		File protocolPhotoFile = getProtocolPhotoFile(protocolId, filename);

		return readFileAsBase64(protocolPhotoFile);
	}

	public static Path getProtocolAttachmentDirectory(Integer protocolId) {
		File dataDirectory = getProtocolDataDirectory(protocolId);
		File protocolAttachmentDirectory = new File(dataDirectory, PROTOCOL_ATTACHMENTS_PATH);
		protocolAttachmentDirectory.mkdirs();

		return protocolAttachmentDirectory.toPath();
	}

	public static File getRootDirectory() {
		// Reads the environment variable on every call; nothing is cached or created here.
		return new File(System.getenv("ALLUSERSPROFILE") + File.separator + ROOT_DIR_NAME);
	}

	public static String getTempDirectory() {
		return getRootDirectory().getAbsolutePath() + File.separator + DIR_TEMP;
	}

	public static String readFileAsBase64(File file) throws IOException {

		// A missing file yields null rather than an exception, which callers can tell apart from
		// the empty string an empty file gives.
		if (!file.exists()) {

			return null;
		}

		// The whole file is read into memory before encoding.
		byte[] buffer = Files.readAllBytes(file.toPath());

		return Base64.getEncoder().encodeToString(buffer);
	}

	public static void writeBase64AsFile(File file, String base64) {

		// Null or empty input writes nothing and leaves any existing file unchanged.
		if (StringUtils.isNullOrEmpty(base64)) {
			return;
		}

		// Malformed Base64 throws IllegalArgumentException to the caller before the file is
		// opened.
		byte[] bytes = Base64.getDecoder().decode(base64);

		// FileOutputStream replaces an existing file's contents, and a write failure is printed,
		// not thrown.
		try (FileOutputStream outputStream = new FileOutputStream(file)) {
			outputStream.write(bytes);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void createReleaseNotesMarkerFile() throws Exception {
		boolean releaseNotesMarkerFileExists = testReleaseNotesMarkerFile();

		// The check comes first because Files.createFile throws FileAlreadyExistsException for an
		// existing file; a missing root folder makes it throw NoSuchFileException.
		if (!releaseNotesMarkerFileExists) {
			String filename = getReleaseNotesMarkerFileName();
			Path path = Paths.get(filename);
			Files.createFile(path);
		}
	}
}

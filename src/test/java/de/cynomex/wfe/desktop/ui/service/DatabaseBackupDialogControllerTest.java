/*
 * Drives DatabaseBackupDialogController by reflection. Each test fills the private path field
 * dfPathBackup or dfPathRestore, invokes the private backup or restore handler on the FX thread,
 * and then polls for up to 60 seconds for what the work leaves behind, mostly an alert text in
 * TestSupport.alerts. All tests share the database made in newDataRoot. A restore rolls back rows
 * that other tests made, so each test checks only its own customer numbers.
 */
package de.cynomex.wfe.desktop.ui.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.cynomex.wfe.desktop.TestSupport;
import de.cynomex.wfe.desktop.dao.CustomerDAO;
import de.cynomex.wfe.desktop.language.Translator;
import de.cynomex.wfe.desktop.model.Customer;
import de.cynomex.wfe.desktop.util.StorageUtil;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

import javafx.collections.ListChangeListener;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextField;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DatabaseBackupDialogControllerTest {

	@BeforeAll
	static void newDataRoot() throws Exception {
		TestSupport.freshDatabase();
		TestSupport.onFx(() -> null);
		TestSupport.answerAlerts(ButtonType.OK);
	}

	@Test
	void backupThenRestoreBringsBackTheEarlierRowsAndFiles() throws Exception {
		// The count below expects exactly one archive, so this folder must hold none beforehand.
		File folder = new File(StorageUtil.getRootDirectory(), "Sicherungen");
		folder.mkdirs();
		newCustomer("K1");
		File earlierFile = StorageUtil.getProtocolDataFile(1);
		Files.writeString(earlierFile.toPath(), "vorher");

		run("dfPathBackup", folder.getPath(), "backup", "backupSuccessful.text");
		// Counts only names made of digits, dots and underscores between Sicherung_ and .zip.
		File[] zips = folder.listFiles((dir, name) -> name.matches("Sicherung_[0-9._]+\\.zip"));
		assertEquals(1, zips.length);
		try (ZipFile zip = new ZipFile(zips[0])) {
			List<String> entries = Collections.list(zip.entries()).stream().map(e -> e.getName()).collect(Collectors.toList());
			assertTrue(entries.contains("Daten.zip"));
			assertTrue(entries.contains("EProtokolle/service.properties"));
		}

		// Everything from here to the restore is made after the backup, so the restore must undo
		// it: customer K2, protocol data file 2 and a stray file in the database's seg0 folder.
		newCustomer("K2");
		File laterFile = StorageUtil.getProtocolDataFile(2);
		Files.writeString(laterFile.toPath(), "nachher");
		File laterDatabaseFile = new File(StorageUtil.getDatabaseDirectory(), "seg0/nach-der-Sicherung.dat");
		Files.writeString(laterDatabaseFile.toPath(), "nachher");
		run("dfPathRestore", zips[0].getPath(), "restore", "restoreSuccessful.text");

		CustomerDAO dao = new CustomerDAO();
		assertNotNull(dao.findByCustomerNumber("K1"));
		assertNull(dao.findByCustomerNumber("K2"));
		assertEquals("vorher", Files.readString(earlierFile.toPath()));
		// Files made after the backup are deleted rather than kept beside the restored ones, so
		// the restore replaces the folders instead of merging into them.
		assertFalse(laterFile.exists());
		assertFalse(laterDatabaseFile.exists());
		newCustomer("K3");
		assertNotNull(new CustomerDAO().findByCustomerNumber("K3"));
	}

	@Test
	void backupIntoAMissingFolderFails() throws Exception {
		// This is a sibling of the data root that nothing creates, and the failed backup must not
		// create it either.
		File missing = new File(StorageUtil.getRootDirectory().getParentFile(), "gibt-es-nicht");
		run("dfPathBackup", missing.getPath(), "backup", "backupFailedPathNotFound.text");
		assertFalse(missing.exists());
	}

	@Test
	void restoreFromAFileThatHoldsNoBackupFailsAndKeepsTheDatabase() throws Exception {
		newCustomer("K4");
		File notABackup = new File(StorageUtil.getRootDirectory(), "Notiz.txt");
		Files.writeString(notABackup.toPath(), "keine Sicherung");
		run("dfPathRestore", notABackup.getPath(), "restore", "restoreFailed.text");
		// A failed restore leaves the live database as it was, so K4, made just before, is still
		// found.
		assertNotNull(new CustomerDAO().findByCustomerNumber("K4"));
	}

	@Test
	void aBackupWhoseDatabaseCopyFailsWritesNoArchiveAndClosesItsProgress() throws Exception {
		File folder = new File(StorageUtil.getRootDirectory(), "Fehlversuch");
		folder.mkdirs();
		// Derby cannot append to its backup history where a folder stands in its place
		File history = new File(StorageUtil.getDatabaseDirectory(), "BACKUP.HISTORY");
		// mkdir makes nothing where a file already stands, so any existing file is removed first.
		history.delete();
		history.mkdir();
		List<Window> opened = new CopyOnWriteArrayList<>();
		// The listener is registered before the click so the progress window is caught however
		// fast it opens. It is never removed, so it keeps recording for later tests.
		TestSupport.onFx(() -> {
			Window.getWindows().addListener((ListChangeListener<Window>) change -> {
				while (change.next()) {
					opened.addAll(change.getAddedSubList());
				}
			});
			return null;
		});
		click("dfPathBackup", folder.getPath(), "backup");
		long end = System.currentTimeMillis() + 60000;
		// An empty list means nothing has opened yet, so the loop first waits for a window to
		// appear and then for all windows to close, for at most 60 seconds.
		while ((opened.isEmpty() || opened.stream().anyMatch(Window::isShowing)) && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		// The folder is removed before the asserts, so a failing assert leaves no blocked history
		// for the tests that follow.
		history.delete();
		assertFalse(opened.isEmpty() || opened.stream().anyMatch(Window::isShowing));
		assertEquals(0, folder.list().length);
	}

	private static void newCustomer(String number) {
		Customer customer = new Customer();
		customer.setCustomerNumber(number);
		customer.setName1("Kunde " + number);
		new CustomerDAO().create(customer);
	}

	/** Opens the dialog, enters the path and clicks the handler; waits for the alert with the key's text */
	private static void run(String field, String path, String handler, String expectedKey) throws Exception {
		// Alerts from earlier tests stay in the list. With 3 alerts there before, only those from
		// index 3 on are searched.
		int before = TestSupport.alerts.size();
		click(field, path, handler);
		String expected = Translator.getTranslation(expectedKey);
		long end = System.currentTimeMillis() + 60000;
		while (!TestSupport.alerts.subList(before, TestSupport.alerts.size()).contains(expected) && System.currentTimeMillis() < end) {
			Thread.sleep(100);
		}
		// The expected text must also be the last alert, so an alert raised after it fails the
		// test.
		assertEquals(expected, TestSupport.alerts.get(TestSupport.alerts.size() - 1));
	}

	/**
	 * Everything runs as one FX task on a fresh dialog instance: startApplication, then the text,
	 * then the private handler invoked by name. Callers poll for the result rather than relying on
	 * the handler's return.
	 */
	private static void click(String field, String path, String handler) throws Exception {
		TestSupport.onFx(() -> {
			Object controller = DatabaseBackupDialogController.newInstance().getController();
			((DatabaseBackupDialogController) controller).startApplication();
			Field textField = DatabaseBackupDialogController.class.getDeclaredField(field);
			textField.setAccessible(true);
			((TextField) textField.get(controller)).setText(path);
			Method click = DatabaseBackupDialogController.class.getDeclaredMethod(handler);
			click.setAccessible(true);
			return click.invoke(controller);
		});
	}
}

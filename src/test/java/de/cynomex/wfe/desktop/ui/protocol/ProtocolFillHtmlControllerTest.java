/*
 * Drives the HTML fill dialog of a dynamic protocol type through its page. A field value and an
 * attachment are saved as JSON. An attachment added after the save is removed again on cancel, and
 * a reopen shows the saved state. Two more tests make reading or writing the data file fail and
 * expect an error alert. Because alerts are answered OK, the dialog stays open and is closed with
 * onCancelClicked.
 */
package de.cynomex.wfe.desktop.ui.protocol;

import static de.cynomex.wfe.desktop.ui.protocol.FillDialogs.await;
import static de.cynomex.wfe.desktop.ui.protocol.FillDialogs.click;
import static de.cynomex.wfe.desktop.ui.protocol.FillDialogs.js;
import static de.cynomex.wfe.desktop.ui.protocol.FillDialogs.newProtocol;
import static de.cynomex.wfe.desktop.ui.protocol.FillDialogs.open;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.cynomex.wfe.desktop.TestSupport;
import de.cynomex.wfe.desktop.language.Translator;
import de.cynomex.wfe.desktop.model.Protocol;
import de.cynomex.wfe.desktop.ui.WFEApplication;
import de.cynomex.wfe.desktop.util.StorageUtil;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javafx.scene.control.ButtonType;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ProtocolFillHtmlControllerTest {

	@BeforeAll
	static void newDataRoot() throws Exception {
		TestSupport.freshDatabase();
		TestSupport.onFx(() -> null);
		TestSupport.answerAlerts(ButtonType.OK);
	}

	private static final String MACHINE = "document.getElementsByName('maschine')[0]";

	@Test
	void dynamicFormSavesJsonWithAnAttachmentRevertsAndReloads() throws Exception {
		Protocol protocol = newProtocol("P013", 1);
		Path attachments = StorageUtil.getProtocolAttachmentDirectory(protocol.getId());
		WFEApplication fill = open(() -> ProtocolFillHtmlController.newInstance(protocol));
		// The page counts as ready once window.native is set and the field exists; scripts run
		// before that could fail.
		await("window.native != null && " + MACHINE + " != null");
		js(MACHINE + ".value = 'Fräsmaschine'; " + MACHINE + ".dispatchEvent(new Event('input'))");
		// The file is built inside the page. The check below shows it is written to the attachment
		// directory at once, before any save.
		js("attachFile(new File(['Typenschild 400 V'], 'Typenschild.txt'))");
		await("document.getElementById('files').textContent.indexOf('Typenschild.txt') >= 0");
		assertEquals("Typenschild 400 V", Files.readString(attachments.resolve("Typenschild.txt")));
		click(fill.getController(), "onSaveClicked", false);
		String json = Files.readString(StorageUtil.getProtocolDataFile(protocol.getId()).toPath());
		// The whole JSON is passed as the failure message, so a mismatch shows what was written.
		assertTrue(json.contains("\"maschine\":\"Fräsmaschine\"") && json.contains("\"anhaenge\":[\"Typenschild.txt\"]"), json);

		js("attachFile(new File(['x'], 'Notiz.txt'))");
		await("document.getElementById('files').textContent.indexOf('Notiz.txt') >= 0");
		click(fill.getController(), "onCancelClicked", false);
		// Cancel reverts to the last save, so the attachment added after it is deleted from disk.
		assertFalse(Files.exists(attachments.resolve("Notiz.txt")));

		open(() -> ProtocolFillHtmlController.newInstance(protocol));
		await(MACHINE + " != null && " + MACHINE + ".value == 'Fräsmaschine'");
		// The reopened list holds only the saved attachment, followed by its "Entfernen" text.
		assertEquals("Typenschild.txt Entfernen", js("document.getElementById('files').textContent"));
	}

	/** Waits until the error alert has been answered */
	private static void assertErrorShown() throws Exception {
		// Up to 50 checks of 100 ms, about 5 s, stopping as soon as an alert arrives; the alert
		// comes from the FX thread, not from this one.
		for (int i = 0; i < 50 && TestSupport.alerts.isEmpty(); i++) {
			Thread.sleep(100);
		}
		// Exactly one alert is expected, and its text must start with the exception dialog text;
		// it is also the failure message.
		assertEquals(1, TestSupport.alerts.size());
		assertTrue(TestSupport.alerts.get(0).startsWith(Translator.getTranslation("exceptionDialog.text")), TestSupport.alerts.get(0));
	}

	@Test
	void storedDataThatCannotBeReadShowsTheError() throws Exception {
		Protocol protocol = newProtocol("P013", 1);
		// written in another charset than the program's UTF-8
		Files.write(StorageUtil.getProtocolDataFile(protocol.getId()).toPath(), "{\"maschine\":\"Fräse\"}".getBytes(StandardCharsets.ISO_8859_1));
		// Cleared just before opening, so only this dialog's alert is counted.
		TestSupport.alerts.clear();
		WFEApplication fill = open(() -> ProtocolFillHtmlController.newInstance(protocol));
		await("window.native != null");
		assertErrorShown();
		click(fill.getController(), "onCancelClicked", false);
	}

	@Test
	void aSaveThatCannotWriteShowsTheError() throws Exception {
		Protocol protocol = newProtocol("P013", 1);
		WFEApplication fill = open(() -> ProtocolFillHtmlController.newInstance(protocol));
		await("window.native != null");
		// a folder where data.pd belongs: the write fails as on a full or lost drive
		Files.createDirectories(StorageUtil.getProtocolDataFile(protocol.getId()).toPath());
		TestSupport.alerts.clear();
		click(fill.getController(), "onSaveClicked", false);
		assertErrorShown();
		click(fill.getController(), "onCancelClicked", false);
	}
}

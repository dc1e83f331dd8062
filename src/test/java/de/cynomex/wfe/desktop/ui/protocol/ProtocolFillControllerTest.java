/*
 * Drives the fill dialog of static protocol types through its WebView page. It checks prefill from
 * customer and protocol, saving a field into the gzip data file, validation marking an emptied
 * field, saveClose leaving a ".1" file, and a reopen showing the saved value. Two more tests open
 * the table sub-dialogs, add rows with the page's own script functions, and check what
 * ProtocolData reads back. Dialogs open without blocking through FillDialogs.open, and each step
 * waits on page state with await.
 */
package de.cynomex.wfe.desktop.ui.protocol;

import static de.cynomex.wfe.desktop.ui.protocol.FillDialogs.await;
import static de.cynomex.wfe.desktop.ui.protocol.FillDialogs.click;
import static de.cynomex.wfe.desktop.ui.protocol.FillDialogs.js;
import static de.cynomex.wfe.desktop.ui.protocol.FillDialogs.newProtocol;
import static de.cynomex.wfe.desktop.ui.protocol.FillDialogs.open;
import static de.cynomex.wfe.desktop.ui.protocol.FillDialogs.press;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.cynomex.wfe.desktop.TestSupport;
import de.cynomex.wfe.desktop.model.Protocol;
import de.cynomex.wfe.desktop.model.ProtocolData;
import de.cynomex.wfe.desktop.ui.WFEApplication;
import de.cynomex.wfe.desktop.util.StorageUtil;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javafx.scene.control.ButtonType;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ProtocolFillControllerTest {

	@BeforeAll
	static void newDataRoot() throws Exception {
		TestSupport.freshDatabase();
		// Runs an empty task through onFx before any test posts work with Platform.runLater, which
		// needs a started FX toolkit.
		TestSupport.onFx(() -> null);
		// Every alert is answered OK, so validate's message does not block; its text still lands
		// in TestSupport.alerts.
		TestSupport.answerAlerts(ButtonType.OK);
	}

	/**
	 * Script path of the remark field, used both to set it and to wait for it after the reopen.
	 */
	private static final String REMARK = "document.getElementsByName('Bemerkungen')[0]";

	@Test
	void staticFormIsPrefilledSavedValidatedAndReopened() throws Exception {
		Protocol protocol = newProtocol("P002", 1);
		WFEApplication fill = open(() -> ProtocolFillController.newInstance(FillDialogs.customer, protocol));
		// The prefilled customer number is the sign that the page has loaded and been filled.
		await("document.getElementsByName('Kundennummer')[0].value == 'K-4711'");
		assertEquals("Elektro Muster GmbH", js("document.getElementsByName('Auftraggeber_1')[0].value"));
		assertEquals("Max Prüfer", js("document.getElementsByName('Pruefer')[0].value"));

		js(REMARK + ".value = 'Verteiler neu: 3 FI'");
		click(fill.getController(), "save", false);
		File dataFile = StorageUtil.getProtocolDataFile(protocol.getId());
		try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(dataFile))) {
			// The data file is gzip text with one "name:value" line per field and the value
			// URL-encoded. So 'Verteiler neu: 3 FI' is stored as Verteiler%20neu%3A%203%20FI, with
			// space as %20 and colon as %3A.
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("\nBemerkungen:Verteiler%20neu%3A%203%20FI\n"));
		}

		js("document.getElementsByName('Pruefer')[0].value = ''");
		click(fill.getController(), "validate", false);
		// Takes the last alert, since the list is not cleared between tests.
		assertEquals("Das Protokoll enthält ungültige Werte", TestSupport.alerts.get(TestSupport.alerts.size() - 1));
		assertEquals(true, js("document.getElementsByName('Pruefer')[0].classList.contains('error')"));

		click(fill.getController(), "saveClose", false);
		// After saveClose, a copy with the suffix ".1" exists beside the data file.
		assertTrue(new File(dataFile.getPath() + ".1").exists());

		// The saved remark coming back in a new dialog shows the save is read on open; cancel then
		// closes it.
		WFEApplication reopened = open(() -> ProtocolFillController.newInstance(FillDialogs.customer, protocol));
		await(REMARK + ".value == 'Verteiler neu: 3 FI'");
		click(reopened.getController(), "cancel", false);
	}

	@Test
	void inverterAndCircuitTablesAreSavedIntoTheirSections() throws Exception {
		Protocol protocol = newProtocol("P006", 2);
		// Read before the tables are edited, so the final check proves the sub-dialogs change only
		// the extra values, never the form values.
		Map<String, String> formValues = new ProtocolData(protocol).getValues();
		WFEApplication fill = open(() -> ProtocolFillController.newInstance(FillDialogs.customer, protocol));
		await("document.getElementsByName('Kundennummer')[0].value == 'K-4711'");

		// Passes true because this opens a modal sub-dialog; await then polls that sub-dialog's
		// page, as the newest showing one.
		click(fill.getController(), "dataInputTable006", true);
		await("typeof addInverter == 'function' && data != null");
		js("addInverter(); data.inverterList[0].bezeichnung = 'WR Dach'");
		press("Speichern und schließen");
		click(fill.getController(), "dataInputTable002", true);
		await("typeof addRow == 'function' && entry != null");
		js("addRow({number: '1', zielbezeichnung: 'Licht'})");
		press("Speichern und schließen");
		click(fill.getController(), "cancel", false);

		ProtocolData data = new ProtocolData(protocol);
		// Extra values are keyed by section, P006 for the inverter table and P002 for the circuit
		// table, each holding a JSON string.
		assertTrue(data.getExtraValues().get("P006").get(0).startsWith("{\"inverterList\":[{\"bezeichnung\":\"WR Dach\""));
		assertTrue(data.getExtraValues().get("P002").get(0).contains("\"rows\":[{\"number\":\"1\",\"zielbezeichnung\":\"Licht\"}]"));
		assertEquals(formValues, data.getValues());
	}

	@Test
	void circuitTextWithABackslashAndQuotesIsShownAgain() throws Exception {
		Protocol protocol = newProtocol("P002", 1);
		WFEApplication fill = open(() -> ProtocolFillController.newInstance(FillDialogs.customer, protocol));
		await("document.getElementsByName('Kundennummer')[0].value == 'K-4711'");
		click(fill.getController(), "dataInputTable002", true);
		await("typeof addRow == 'function' && entry != null");
		// The Java literal '\\\\' reaches the script as '\\', which JavaScript reads as one
		// backslash, so the field holds UV\1 "Keller". The input event lets the page take the
		// typed value into its row data.
		js("addRow({number: '1'}); var target = document.getElementsByName('zielbezeichnung_0')[0]; target.value = 'UV\\\\1 \"Keller\"';"
				+ " target.dispatchEvent(new Event('input'))");
		press("Speichern und schließen");

		click(fill.getController(), "dataInputTable002", true);
		await("document.getElementsByName('zielbezeichnung_0').length == 1");
		// Reopening the table shows the same text, so the backslash and quotes survive save and
		// reload.
		assertEquals("UV\\1 \"Keller\"", js("document.getElementsByName('zielbezeichnung_0')[0].value"));
		press("Abbrechen");
		click(fill.getController(), "cancel", false);
	}
}

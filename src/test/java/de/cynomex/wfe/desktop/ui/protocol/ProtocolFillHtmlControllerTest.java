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
import de.cynomex.wfe.desktop.model.Protocol;
import de.cynomex.wfe.desktop.ui.WFEApplication;
import de.cynomex.wfe.desktop.util.StorageUtil;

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
		await("window.native != null && " + MACHINE + " != null");
		js(MACHINE + ".value = 'Fräsmaschine'; " + MACHINE + ".dispatchEvent(new Event('input'))");
		js("attachFile(new File(['Typenschild 400 V'], 'Typenschild.txt'))");
		await("document.getElementById('files').textContent.indexOf('Typenschild.txt') >= 0");
		assertEquals("Typenschild 400 V", Files.readString(attachments.resolve("Typenschild.txt")));
		click(fill.getController(), "onSaveClicked", false);
		String json = Files.readString(StorageUtil.getProtocolDataFile(protocol.getId()).toPath());
		assertTrue(json.contains("\"maschine\":\"Fräsmaschine\"") && json.contains("\"anhaenge\":[\"Typenschild.txt\"]"), json);

		js("attachFile(new File(['x'], 'Notiz.txt'))");
		await("document.getElementById('files').textContent.indexOf('Notiz.txt') >= 0");
		click(fill.getController(), "onCancelClicked", false);
		assertFalse(Files.exists(attachments.resolve("Notiz.txt")));

		open(() -> ProtocolFillHtmlController.newInstance(protocol));
		await(MACHINE + " != null && " + MACHINE + ".value == 'Fräsmaschine'");
		assertEquals("Typenschild.txt Entfernen", js("document.getElementById('files').textContent"));
	}
}

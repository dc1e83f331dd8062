/*
 * Reads the shipped package of protocol type P002, version 1. It checks the package id, the
 * definition of field dfNetz (a required number up to 1000) and that the HTML form holds the title
 * and the transfer script.
 */
package de.cynomex.wfe.desktop.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.cynomex.pdfbox.model.PdfBoxField;
import de.cynomex.pdfbox.model.PdfBoxField.FieldType;
import de.cynomex.wfe.desktop.model.ProtocolType;
import de.cynomex.wfe.pdfpackage.model.ProtocolPackage;

import org.junit.jupiter.api.Test;

class ProtocolPackageUtilTest {

	@Test
	void shippedPackageGivesItsFieldsAndForm() throws Exception {
		ProtocolType type = new ProtocolType();
		type.setProtocolKey("P002");
		type.setVersion(1);
		ProtocolPackage pPackage = ProtocolPackageUtil.readPackage(type);
		assertEquals("P002", pPackage.getId());
		PdfBoxField netz = pPackage.getFields().stream().filter(f -> f.getName().equals("dfNetz")).findFirst().get();
		assertEquals(FieldType.NUMBER, netz.getType());
		assertEquals(1000, netz.getMaxValue());
		assertTrue(netz.getRequired());
		// The HTML is compared raw, so the umlaut stays as the entity &uuml;.
		assertTrue(pPackage.getHtmlData().contains("Pr&uuml;fprotokoll Elektroinstallation"));
		assertTrue(pPackage.getHtmlData().contains("function transfer()"));
	}
}

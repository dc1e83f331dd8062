/*
 * Validates key-value protocol data against the rules of the shipped P002 package, changing one
 * value at a time and comparing the error lists as field and message.
 */
package de.cynomex.wfe.desktop.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.cynomex.wfe.desktop.model.Protocol;
import de.cynomex.wfe.desktop.model.ProtocolData;
import de.cynomex.wfe.desktop.model.ProtocolType;
import de.cynomex.wfe.desktop.util.ProtocolPackageUtil;
import de.cynomex.wfe.pdfpackage.model.ProtocolPackage;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class ProtocolValidatorTest {

	/**
	 * One key:value pair per line, and the Pruefdatum is a real leap day.
	 */
	private static final String VALID = "Kundennummer:K-1\nAuftrags_Nr:A-1\nPruefdatum:29.02.2024\nPruefer:Max\n"
			+ "Auftraggeber_1:Muster\ndfAnlage:Verteilung\ndfNetz:400\nErgebnis:ok\n";

	private static List<String> errors(String keyValues) throws Exception {
		ProtocolType type = new ProtocolType();
		type.setProtocolKey("P002");
		type.setVersion(1);
		ProtocolPackage pPackage = ProtocolPackageUtil.readPackage(type);
		ProtocolValidator validator = new ProtocolValidator(pPackage, new ProtocolData(new Protocol(), keyValues));
		// validate() must be true for VALID and false for every changed input.
		assertEquals(keyValues.equals(VALID), validator.validate());
		validator.getErrors().forEach(error -> assertTrue(error.isHtmlField()));
		return validator.getErrors().stream().map(e -> e.getFieldName() + ": " + e.getErrorMessage()).collect(Collectors.toList());
	}

	@Test
	void packageRulesAreChecked() throws Exception {
		assertEquals(List.of(), errors(VALID));
		// A value of %20 must count as empty.
		assertEquals(List.of("Pruefer: Pflichtfeld"), errors(VALID.replace("Pruefer:Max", "Pruefer:%20")));
		// 41 characters, one above the limit of 40.
		assertEquals(List.of("Pruefer: Maximal 40 Zeichen"), errors(VALID.replace("Max", "M".repeat(41))));
		// With a decimal comma, 1000,5 is read as 1000.5, which lies above the maximum of 1000.
		assertEquals(List.of("dfNetz: Größer als 1000"), errors(VALID.replace("dfNetz:400", "dfNetz:1000,5")));
		assertEquals(List.of("dfNetz: Keine Zahl"), errors(VALID.replace("dfNetz:400", "dfNetz:vier")));
		// The changed year has no leap day, so the date is refused rather than rolled over into
		// March.
		assertEquals(List.of("Pruefdatum: Kein Datum (TT.MM.JJJJ)"), errors(VALID.replace("29.02.2024", "29.02.2023")));
	}
}

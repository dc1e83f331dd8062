/*
 * Checks each field of a package in turn against its declared rules and collects at most one
 * message per failing field. validate resets the list, reads each value from the protocol data and
 * sends non-empty values through the length, number or date check. getErrors exposes the result of
 * the last run.
 */
package de.cynomex.wfe.desktop.validator;

import de.cynomex.foundation.string.StringUtils;
import de.cynomex.pdfbox.model.PdfBoxField;
import de.cynomex.pdfbox.model.PdfBoxField.FieldType;
import de.cynomex.wfe.desktop.model.ProtocolData;
import de.cynomex.wfe.pdfpackage.model.ProtocolPackage;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Checks the values of a protocol against the rules its package declares for each field:
 * required, maximum length, number range and date format
 */
public class ProtocolValidator {

	private final ProtocolPackage pPackage;
	private final ProtocolData data;
	private final List<ValidationError> errors = new ArrayList<>();

	public ProtocolValidator(ProtocolPackage pPackage, ProtocolData data) {
		this.pPackage = pPackage;
		this.data = data;
	}

	/**
	 * @return true if every field of the package holds a valid value
	 */
	public boolean validate() throws IOException {
		// Clearing first makes repeated calls report only the current values.
		errors.clear();
		for (PdfBoxField field : pPackage.getFields()) {
			// A missing value becomes "", and whitespace is trimmed before any check, so "  "
			// counts as empty.
			String value = StringUtils.nullToEmptyString(data.getValues().get(field.getName())).trim();
			if (value.isEmpty()) {
				if (Boolean.TRUE.equals(field.getRequired())) {
					addError(field, "Pflichtfeld");
				}
			} else if (field.getMaxLength() != null && value.length() > field.getMaxLength()) {
				addError(field, "Maximal " + field.getMaxLength() + " Zeichen");
			} else if (field.getType() == FieldType.NUMBER) {
				checkNumber(field, value);
			} else if (field.getType() == FieldType.DATE) {
				checkDate(field, value);
			}
		}
		return errors.isEmpty();
	}

	private void checkNumber(PdfBoxField field, String value) {
		double number;
		try {
			// A decimal comma is accepted: "2,5" becomes 2.5.
			number = Double.parseDouble(value.replace(',', '.'));
		} catch (NumberFormatException e) {
			addError(field, "Keine Zahl");
			return;
		}
		// Both bounds are inclusive, and a null bound is not checked.
		if (field.getMinValue() != null && number < field.getMinValue()) {
			addError(field, "Kleiner als " + field.getMinValue());
		} else if (field.getMaxValue() != null && number > field.getMaxValue()) {
			addError(field, "Größer als " + field.getMaxValue());
		}
	}

	private void checkDate(PdfBoxField field, String value) {
		SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");
		// Non-lenient parsing rejects impossible values such as day 32 or month 13 instead of
		// rolling them over into the next month or year.
		format.setLenient(false);
		try {
			format.parse(value);
		} catch (ParseException e) {
			addError(field, "Kein Datum (TT.MM.JJJJ)");
		}
	}

	private void addError(PdfBoxField field, String message) {
		// Every error built here is flagged as an HTML field.
		errors.add(new ValidationError(field.getName(), message, true));
	}

	public List<ValidationError> getErrors() {
		// The live list is returned, so the next validate call also empties the list the caller
		// holds.
		return errors;
	}
}

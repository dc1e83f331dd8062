/*
 * Date-picker converter that uses one fixed day.month.year pattern for display and for parsing.
 */
package de.cynomex.wfe.desktop.ui.protocol;

import java.time.format.DateTimeFormatter;

import javafx.util.converter.LocalDateStringConverter;

/**
 * Shows and reads the dates of the ProtocolEdit.fxml date pickers as dd.MM.yyyy, the text that
 * ProtocolEditController parses, whatever the default locale
 */
public class GermanDateConverter extends LocalDateStringConverter {

	/**
	 * DateTimeFormatter is immutable, so one static instance can serve every converter.
	 */
	private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("dd.MM.yyyy");

	public GermanDateConverter() {
		super(FORMAT, FORMAT);
	}
}

/*
 * Immutable record of one broken rule: the field's name, the message to show and a flag that
 * ProtocolValidator always sets to true.
 */
package de.cynomex.wfe.desktop.validator;

/**
 * A field value that breaks a rule of the protocol package
 */
public class ValidationError {

	private final String fieldName;
	private final String errorMessage;
	private final boolean htmlField;

	public ValidationError(String fieldName, String errorMessage, boolean htmlField) {
		this.fieldName = fieldName;
		this.errorMessage = errorMessage;
		this.htmlField = htmlField;
	}

	public String getFieldName() {
		return fieldName;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public boolean isHtmlField() {
		return htmlField;
	}
}

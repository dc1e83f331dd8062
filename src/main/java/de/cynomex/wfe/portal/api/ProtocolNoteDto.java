/*
 * One protocol note: a description and the note text.
 */
package de.cynomex.wfe.portal.api;

public class ProtocolNoteDto {

	public String description;
	public String note;
}

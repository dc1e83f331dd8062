/*
 * Public-field record of a test protocol with its number, inspector, dates as plain strings,
 * customer and type; the photo, note and attachment lists start empty, not null.
 */
package de.cynomex.wfe.portal.api;

import java.util.ArrayList;
import java.util.List;

public class ProtocolDto {

	public String number;
	public String inspector;
	public String description;
	public String dateOfNextTest;
	public String dateOfTest;
	public CustomerDto customer;
	public ProtocolTypeDto type;
	public List<ProtocolPhotoDto> protocolPhotos = new ArrayList<>();
	public List<ProtocolNoteDto> protocolNotes = new ArrayList<>();
	public List<ProtocolFileAttachmentDto> protocolFileAttachments = new ArrayList<>();
}

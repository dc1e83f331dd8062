/*
 * Names one attachment file of a protocol and its description.
 */
package de.cynomex.wfe.portal.api;

public class ProtocolFileAttachmentDto {

	public String description;
	public String fileName;
}

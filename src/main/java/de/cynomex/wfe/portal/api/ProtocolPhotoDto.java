/*
 * Names one photo file of a protocol and its description.
 */
package de.cynomex.wfe.portal.api;

public class ProtocolPhotoDto {

	public String description;
	public String fileName;
}

/*
 * Identifies a protocol type by id and key, with two version numbers.
 */
package de.cynomex.wfe.portal.api;

public class ProtocolTypeDto {
	public Integer id;
	public String protocolKey;
	public Integer version;
	public Integer circuitDataVersion;
}

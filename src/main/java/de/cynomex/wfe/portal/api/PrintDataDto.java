/*
 * Pairs a protocol with a zip archive held as Base64 text.
 */
package de.cynomex.wfe.portal.api;

import java.util.Base64;

public class PrintDataDto {
	
	private ProtocolDto protocol;
	
	private String encodedZip;
	
	public PrintDataDto() {}
	
	public PrintDataDto(ProtocolDto protocol, String base64EncodedZip) {
		this.protocol = protocol;
		this.encodedZip = base64EncodedZip;
	}
	
	/**
	 * Decodes anew on every call and throws IllegalArgumentException for text that is not valid
	 * Base64.
	 */
	public byte[] getDecodedZip() {
		return Base64.getDecoder().decode(encodedZip);
	}
	
	public String getEncodedZip() {
		return encodedZip;
	}
	
	public ProtocolDto getProtocol() {
		return protocol;
	}

}

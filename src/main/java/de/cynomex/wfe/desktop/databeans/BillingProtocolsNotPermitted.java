/*
 * Serializable bean for one protocol that billing forbids: a key naming the protocol plus the text
 * to show for it. BillingCheckResult keeps a list of these.
 */
package de.cynomex.wfe.desktop.databeans;

import java.io.Serializable;

/**
 * underlying databean for protocol restrictions, since it is possible to limit the number of
 * protocols e.g. only about "Trucks" you cant consume license on "Doors" this has to be blocked
 */
public class BillingProtocolsNotPermitted implements Serializable {

    /**
	 * serial version UID
	 */
	private static final long serialVersionUID = 3339013899447037443L;
	
	/**
	 * Identifies the forbidden protocol; its format is not checked here.
	 */
	private String protocolKey;
    /**
     * The text explaining the restriction, stored as given; it may be null.
     */
    private String forbiddenText;
	
	/**
	 * @return the forbiddenText
	 */
	public String getForbiddenText() {
		return forbiddenText;
	}
	
	/**
	 * @return the protocolKey
	 */
	public String getProtocolKey() {
		return protocolKey;
	}
	
	/**
	 * @param forbiddenText the forbiddenText to set
	 */
	public void setForbiddenText(String forbiddenText) {
		this.forbiddenText = forbiddenText;
	}
	
	/**
	 * @param protocolKey the protocolKey to set
	 */
	public void setProtocolKey(String protocolKey) {
		this.protocolKey = protocolKey;
	}
    
    
}

package de.cynomex.wfe.desktop.databeans;

/**
 * Data transfer object for retest / uncompliance
 */
public class ProtocolRetestDTO {

	public Integer customerid;
	public Integer projectid;
	
}

/*
 * Pairs a client-side uid with its server-side uid. Both values are set only in the constructor
 * and have getters but no setters.
 */
package de.cynomex.wfe.desktop.synchronisation;

public class UidMapping {
	private String clientUid;
	private String serverUid;
	
	public UidMapping(String clientUid, String serverUid) {
		this.clientUid = clientUid;
		this.serverUid = serverUid;
	}
	
	public String getClientUid() {
		return clientUid;
	}
	
	public String getServerUid() {
		return serverUid;
	}
}

/*
 * Contract for synchronised entities: local id, uid, type tag, id reset.
 */
package de.cynomex.wfe.desktop.synchronisation;

public interface Synchronizable {

	Integer getId();
	String getUid();
	
	String getSyncType();
	
	void clearId();
}

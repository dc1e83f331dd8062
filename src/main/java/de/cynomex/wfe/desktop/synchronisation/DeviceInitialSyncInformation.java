/*
 * Persistent record, keyed by device id, of whether that device is flagged for an initial
 * synchronisation.
 */
package de.cynomex.wfe.desktop.synchronisation;

import javax.persistence.Entity;
import javax.persistence.Id;

@Entity
public class DeviceInitialSyncInformation {
	@Id
	private String deviceId;

	/**
	 * A primitive boolean, so it is false until set.
	 */
	private boolean initialSync;

	public String getDeviceId() {
		return deviceId;
	}
	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}
	public boolean isInitialSync() {
		return initialSync;
	}
	public void setInitialSync(boolean initialSync) {
		this.initialSync = initialSync;
	}
	
}

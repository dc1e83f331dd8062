package de.cynomex.wfe.desktop.synchronisation;

/**
 * Payload of the INIT frame exchanged at the start of a sync: the device's id, name and operating
 * system, the protocol version it speaks and whether it asks for an initial sync. toString joins
 * these into one line such as "id: x / deviceName: y / deviceOS: z / protocolVersion: 3 /
 * initialsync: true", printing null for unset strings.
 */
public class SynchronisationInitialData {

	private String id;
	private String deviceName;
	private String deviceOS;
	/**
	 * Stays 0 when the value is never set.
	 */
	private int protocolVersion;
	private boolean initialSyncRequested;

	public String getDeviceName() {
		return deviceName;
	}

	public String getDeviceOS() {
		return deviceOS;
	}

	public String getId() {
		return id;
	}

	public int getProtocolVersion() {
		return protocolVersion;
	}

	public boolean isInitialSyncRequested() {
		return initialSyncRequested;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public void setDeviceOS(String deviceOS) {
		this.deviceOS = deviceOS;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setInitialSyncRequested(boolean initialSync) {
		this.initialSyncRequested = initialSync;
	}

	public void setProtocolVersion(int protocolVersion) {
		this.protocolVersion = protocolVersion;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("id: ");
		builder.append(getId());
		builder.append(" / deviceName: ");
		builder.append(getDeviceName());
		builder.append(" / deviceOS: ");
		builder.append(getDeviceOS());
		builder.append(" / protocolVersion: ");
		builder.append(new Integer(getProtocolVersion()).toString());
		builder.append(" / initialsync: ");
		builder.append(isInitialSyncRequested() ? "true" : "false");
		return builder.toString();
	}

}

/*
 * JPA entity recording which artifact is synchronised with which device and of what type; the
 * shown code writes it only through setters.
 */
package de.cynomex.wfe.desktop.synchronisation;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

/**
 * An artifact (customer) to synchronise with a device; a null deviceId is waiting for the next
 * device
 */
@Entity
public class DeviceSynchronisationInformation {
	/**
	 * The database assigns the id when the row is inserted, so it stays null on a new object until
	 * then.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Integer id;

	private String artifactUid;

	private String deviceId;

	private String type;

	public void setArtifactUid(String artifactUid) {
		this.artifactUid = artifactUid;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public void setType(String type) {
		this.type = type;
	}
}

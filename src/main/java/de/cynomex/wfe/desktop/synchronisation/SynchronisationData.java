/*
 * JPA entity recording that one synchronizable item was synchronised with one client device.
 * init() fills a new record with a random UUID token as primary key, the item's uid and sync type,
 * the device id and the current time, and can set the force-update flag. The remaining members are
 * plain accessors for these columns.
 */
package de.cynomex.wfe.desktop.synchronisation;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * Objekt mit Informationen über ein synchronisertes Element zusammen mit dem
 * korrespondierenden Client Device.
 */
@Entity
public class SynchronisationData implements Serializable {

	/**
	 * Shorthand for init with forceUpdate false.
	 */
	public static SynchronisationData init(Synchronizable entity, String deviceId) {
		return init(entity, deviceId, false);
	}

	public static SynchronisationData init(Synchronizable entity, String deviceId, boolean forceUpdate) {
		SynchronisationData syncInfo = new SynchronisationData();
		// Each call gets a fresh random token, so calling init twice for the same item and device
		// yields two records with different keys.
		syncInfo.setToken(UUID.randomUUID().toString());
		syncInfo.setSyncId(entity.getUid());
		syncInfo.setType(entity.getSyncType());
		syncInfo.setDeviceId(deviceId);
		syncInfo.setDateLastSynchronisation(new Date());

		if (forceUpdate)
			syncInfo.forceUpdate();

		return syncInfo;
	}

	private static final long serialVersionUID = 1L;

	@Id
	private String token;
	private String type;
	private String syncId;
	private String deviceId;

	/**
	 * Within this class only forceUpdate() writes the flag, and it only sets it to true.
	 */
	private boolean forceUpdate = false;

	/**
	 * Stored as a full timestamp, with both date and time.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	private Date dateLastSynchronisation;

	public SynchronisationData() {

	}

	public void forceUpdate() {
		forceUpdate = true;
	}

	/**
	 * @return the dateLastSynchronisation
	 */
	public Date getDateLastSynchronisation() {
		return dateLastSynchronisation;
	}

	/**
	 * @return the deviceId
	 */
	public String getDeviceId() {
		return deviceId;
	}

	/**
	 * @return the syncId
	 */
	public String getSyncId() {
		return syncId;
	}

	public String getToken() {
		return token;
	}

	public String getType() {
		return type;
	}

	public boolean isForceUpdate() {
		return forceUpdate;
	}

	/**
	 * @param dateLastSynchronisation
	 *            the dateLastSynchronisation to set
	 */
	public void setDateLastSynchronisation(Date dateLastSynchronisation) {
		this.dateLastSynchronisation = dateLastSynchronisation;
	}

	/**
	 * @param deviceId
	 *            the deviceId to set
	 */
	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	/**
	 * @param syncId
	 *            the syncId to set
	 */
	public void setSyncId(String syncId) {
		this.syncId = syncId;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public void setType(String type) {
		this.type = type;
	}
}

/*
 * Mutable outcome of one meter exchange: status, reported device type and any received data.
 */
package de.cynomex.wfe.desktop.meter;

public class MeterDataTaskResult {

	public MeterTaskStatus meterTaskStatus;
	public String deviceData;
	public GossenMeterResultData meterResultData;
	
	public enum MeterTaskStatus {
		OK,
		CONNECTION_NOT_FOUND,
		DEVICE_NOT_FOUND
	}
	
}

/*
 * Device of the device data with its measurements; its public fields are set by name.
 */
package de.cynomex.wfe.desktop.meter;

import java.util.List;

public class GossenDeviceDto {

	/**
	 * DEVICE_P003 is the only constant; GossenXMLParser sets it on every device that has no
	 * circuit list.
	 */
	public static enum DeviceType {
		DEVICE_P003
	}

	public DeviceType deviceType;
	public String identification;
	public String manufacturer;
	public String name;
	public String typ;
	public String serialno;
	public String testingDeviceType;
	public String testingDeviceManufacturer;
	public String testingCalibrationDate;
	public String department;
	public String protectionClass;
	public List<GossenMeasurementDto> measurments;
}

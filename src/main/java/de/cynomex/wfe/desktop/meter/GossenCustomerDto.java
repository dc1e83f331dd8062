/*
 * Customer of the device data together with its devices; GossenXMLParser sets these public fields
 * by element name.
 */
package de.cynomex.wfe.desktop.meter;

import java.util.List;

public class GossenCustomerDto {
	public String identification;
	public String name;
	public String street;
	public String city;
	public String zip;
	public List<GossenDeviceDto> devices;
}

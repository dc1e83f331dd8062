/*
 * Root of the JSON device data: the customers, each holding its devices.
 */
package de.cynomex.wfe.desktop.meter;

import java.util.List;

/**
 * Data exchanged with the measuring device (JSON)
 */
public class GossenMeterResultData {
	public List<GossenCustomerDto> customers;
}

/*
 * Installation-test device that adds a list of circuit rows to the common device fields.
 */
package de.cynomex.wfe.desktop.meter;

import java.util.List;

public class GossenDeviceP002Dto extends GossenDeviceDto {

	public List<P002CircuitDataDto> circuitDtoList;
}

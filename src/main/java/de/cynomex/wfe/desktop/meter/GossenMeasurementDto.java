/*
 * One test run of a device: the tester, the test date and its ordered steps.
 */
package de.cynomex.wfe.desktop.meter;

import java.util.List;

public class GossenMeasurementDto {
	public String tester;
	public String testdate;
	public String name;
	public List<GossenMeasurementStepDto> measurementSteps;
}

/*
 * One measured step; the XML parser reads precision with Integer.parseInt and every other field as
 * trimmed text.
 */
package de.cynomex.wfe.desktop.meter;

public class GossenMeasurementStepDto {
	public String name;
	public String result;
	public String measurementData;
	public int precision;
}

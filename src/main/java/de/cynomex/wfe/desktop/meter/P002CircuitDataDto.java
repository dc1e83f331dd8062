/*
 * Holder with public fields for one circuit record. Everything is text except
 * verbraucherAngeschlossen, a primitive boolean, so that field can't be null and starts false.
 */
package de.cynomex.wfe.desktop.meter;

public class P002CircuitDataDto {
	public String nummer;
	public String zielbezeichnung;
	public String typ;
	public String anzahl;
    public String nominalCurrent;
    public String rcdCharakteristik;
    public String rcdIn;
    public String rcdIdn;
    public String rcdAusloesezeit;
	public String querschnitt;
	public String ueberstromCharakteristik;
	public String ueberstromIn;
	public String durchgaengigkeit;
	public String uMessRiso;
	public boolean verbraucherAngeschlossen;
	public String risoNPE;
	public String risoL1PE;
	public String risoL1N;
	public String risoL2PE;
	public String risoL2N;
	public String risoL3PE;
	public String risoL3N;
	public String risoL1L2;
	public String risoL1L3;
	public String risoL2L3;
}

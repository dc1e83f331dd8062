/*
 * Serializable holder with public string fields for one strand, as listed in
 * P006Inverter.strandList. Every value is kept as text, null until set, with no parsing or checks.
 */
package de.cynomex.wfe.desktop.model;

import java.io.Serializable;

public class P006Strand implements Serializable {

	private static final long serialVersionUID = 1L;
	public String strangnumber;
	public String modul;
	public String menge;
	public String uoc;
	public String isc;
	public String typ;
	public String bemessung;
	public String dc;
	public String schalt;
	public String typKabel;
	public String leiter;
	public String erdungsleiter;
	public String polaritaet;
	public String spannung;
	public String positiv;
	public String negativ;
	public String muoc;
	public String misc;
	public String umpp;
	public String impp;
}

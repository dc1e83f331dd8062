/*
 * Serializable holder with public fields for one inverter, its check flags and its strands. The
 * flags are boxed Booleans, so null is possible and differs from false. strandList stays null
 * until assigned.
 */
package de.cynomex.wfe.desktop.model;

import java.io.Serializable;
import java.util.List;

public class P006Inverter implements Serializable {

	private static final long serialVersionUID = 1L;
	public String bezeichnung;
	public String hersteller;
	public String wrtyp;
	public String seriennummer;
	public String pruefGeraete;
	public String bestrahlungsstaerke;
	public String wmoder;
	public String witterungsbedingungen;
	public String sonstiges;
	public Boolean ckNetzausfall;
	public Boolean ckFunktion;
	public Boolean ckDurchgaengig;
	public Boolean ckErdungsleiter;
	public Boolean ckSchutzerdung;
	public Boolean ckHauptschutzleiter;
	public Boolean ckPotentialausgleichsschiene;
	public Boolean ckPESchiene;
	public Boolean ckFundamenterder;
	public Boolean ckSonstiges;

	public List<P006Strand> strandList;

}
